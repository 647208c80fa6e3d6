/*
 * Draws a red rectangle on a blue picture, builds a mask with FilterSupport.buildMask and applies
 * it with BlurFilters.applyMask. It then checks that the result keeps the 60x40 size and is
 * non-zero exactly where the picture is red.
 */
package com.mibenex.autoblur.d;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlurFiltersTest {

    @Test
    public void maskIsSetExactlyWhereThePictureDiffersFromItsBorder() {
        Bitmap picture = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        // The rectangle covers x 20 to 44 and y 10 to 29, and the blue border around it is what
        // the mask must leave at zero.
        new Canvas(picture).drawRect(20, 10, 45, 30, paint);
        Bitmap mask = BlurFilters.applyMask(FilterSupport.buildMask(picture), picture);
        assertEquals(60, mask.getWidth());
        assertEquals(40, mask.getHeight());
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 40; y++) {
                assertEquals(picture.getPixel(x, y) == Color.RED, mask.getPixel(x, y) != 0);
            }
        }
    }
}
