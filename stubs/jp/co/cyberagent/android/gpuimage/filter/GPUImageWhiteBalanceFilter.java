package jp.co.cyberagent.android.gpuimage.filter;

/**
 * Stand-in for GPUImage's GPUImageWhiteBalanceFilter (OpenGL ES there, CPU here; tint is not
 * used by the app and left out): mixes each pixel toward a warm overlay for a temperature above
 * 5000 K and away from it, toward blue, below.
 */
public class GPUImageWhiteBalanceFilter extends GPUImageFilter {
    private static final float[] WARM = {0.93f, 0.54f, 0f};
    private float amount = 0f;

    public void setTemperature(float temperature) {
        amount = temperature < 5000 ? 0.0004f * (temperature - 5000) : 0.00006f * (temperature - 5000);
    }

    @Override
    public void apply(float[] rgb) {
        for (int i = 0; i < 3; i++) {
            float c = rgb[i];
            float overlay = c < 0.5f ? 2 * c * WARM[i] : 1 - 2 * (1 - c) * (1 - WARM[i]);
            rgb[i] = c + (overlay - c) * amount;
        }
    }
}
