/*
 * Covers StartActivity's drawer and dialogs. The share, other apps and policy items each start the
 * expected intent, and back asks before finishing. Rating opens a star dialog whose answer decides
 * between a hint, a store link and a thank-you. Contact needs a connected network. The helpers
 * open the drawer from imgHome, run one menu item, draw frames so the drawer animation can finish,
 * and act on the latest dialog. reviewAsked spots an in-app review request by its PlayCore log
 * lines.
 */
package com.mibenex.autoblur.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.mibenex.autoblur.R;
import com.mibenex.autoblur.ads.AdsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private StartActivity activity;

    @Before
    public void setUp() {
        // A new activity for every test, so no drawer or dialog state carries over.
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private Intent next() {
        // Each call takes one started intent off Robolectric's record, so a null afterwards means
        // nothing new was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    // The drawer slides only while its window is drawn, so a few frames are drawn by hand.
    private void idle() {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's size, so the decor must be laid out; a size of 0 would make
        // createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Five rounds of 100 ms looper time, 500 ms in all, each followed by a draw, so the drawer
        // can finish opening or closing.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            decor.draw(canvas);
        }
    }

    private void click(int button) {
        // Acts on the most recently created dialog, so callers must have just opened the one they
        // mean.
        dialog().getButton(button).performClick();
        idle();
    }

    // RatingPrompt asks Play for a review flow, which fails without a Play Store.
    private boolean reviewAsked() {
        // Any PlayCore log line since the last reset counts as a request.
        boolean asked = !ShadowLog.getLogsForTag("PlayCore").isEmpty();
        // Clearing the log makes the next call see only new requests.
        ShadowLog.reset();
        return asked;
    }

    // Home opens the drawer and every item closes it.
    private void select(int id) {
        DrawerLayout drawer = activity.findViewById(R.id.my_drawer_layout);
        activity.findViewById(R.id.imgHome).performClick();
        idle();
        // Checking that the drawer is open here makes a failed open show up as such, not as a
        // missing intent later.
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void rate(float stars) {
        ((RatingBar) dialog().findViewById(R.id.ratingBar)).setRating(stars);
        click(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void drawerLeadsToEachItem() {
        select(R.id.nav_share_app);
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text must end with the app's own package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(activity.getPackageName()));

        select(R.id.nav_other);
        assertEquals(AdsActivity.class.getName(), next().getComponent().getClassName());
        // The More button on the main screen leads to the same screen as the Other item.
        activity.findViewById(R.id.llMore).performClick();
        assertEquals(AdsActivity.class.getName(), next().getComponent().getClassName());

        select(R.id.nav_policy);
        Intent policy = next();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://privacy-policy.example/", policy.getDataString());

        activity.onBackPressed();
        click(DialogInterface.BUTTON_NEGATIVE);
        // The negative answer to the exit question keeps the screen open; only the positive one
        // finishes it.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingBranches() {
        select(R.id.nav_rate);
        AlertDialog first = dialog();
        assertTrue(first.isShowing());
        rate(0);
        // Confirming 0 stars opens a new dialog asking for a rating, and nothing else happens: no
        // intent and no review request.
        assertNotSame(first, dialog());
        assertEquals(activity.getString(R.string.please_select_rating),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(next());
        assertFalse(reviewAsked());

        rate(5);
        // Five stars opens the store page for this package, shows the thank-you toast and asks for
        // a review.
        assertEquals("market://details?id=" + activity.getPackageName(), next().getDataString());
        assertEquals(activity.getString(R.string.thank_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(reviewAsked());
        // The store page is the only intent started.
        assertNull(next());

        ShadowToast.reset();
        select(R.id.nav_rate);
        rate(2);
        // Two stars opens no store page, but the toast and the review request still come.
        assertNull(next());
        assertEquals(activity.getString(R.string.thank_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(reviewAsked());

        select(R.id.nav_rate);
        click(DialogInterface.BUTTON_NEGATIVE);
        // The negative button dismisses the rating dialog.
        assertFalse(dialog().isShowing());
    }

    @Test
    public void contactNeedsNetwork() {
        select(R.id.nav_contact);
        Intent mail = next();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + activity.getString(R.string.email_address), mail.getDataString());
        assertEquals(activity.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body is formatted with the device's Android release and a fixed version string.
        assertEquals(activity.getString(R.string.email_content, Build.VERSION.RELEASE, "2.2.0"),
                mail.getStringExtra(Intent.EXTRA_TEXT));

        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        // A disconnected network and no active network at all must both block the mail and show
        // the network toast instead.
        for (NetworkInfo info : new NetworkInfo[]{down, null}) {
            shadowOf(cm).setActiveNetworkInfo(info);
            // Clears earlier toasts, so the assert sees only this round's message.
            ShadowToast.reset();
            select(R.id.nav_contact);
            assertNull(next());
            assertEquals(activity.getString(R.string.network_message), ShadowToast.getTextOfLatestToast());
        }
    }
}
