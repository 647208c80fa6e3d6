package jp.co.cyberagent.android.gpuimage.filter;

/**
 * Stand-in for GPUImage's GPUImageHueFilter (OpenGL ES there, CPU here): turns each pixel's
 * colour by the hue in degrees (0 leaves it as it is) around the YIQ colour wheel.
 */
public class GPUImageHueFilter extends GPUImageFilter {
    private double angle = Math.toRadians(90);

    public void setHue(float hue) {
        angle = Math.toRadians(hue % 360f);
    }

    @Override
    public void apply(float[] rgb) {
        double y = 0.299 * rgb[0] + 0.587 * rgb[1] + 0.114 * rgb[2];
        double i = 0.595716 * rgb[0] - 0.274453 * rgb[1] - 0.321263 * rgb[2];
        double q = 0.211456 * rgb[0] - 0.522591 * rgb[1] + 0.31135 * rgb[2];
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double turnedI = i * cos + q * sin;
        double turnedQ = q * cos - i * sin;
        rgb[0] = (float) (y + 0.9563 * turnedI + 0.6210 * turnedQ);
        rgb[1] = (float) (y - 0.2721 * turnedI - 0.6474 * turnedQ);
        rgb[2] = (float) (y - 1.1070 * turnedI + 1.7046 * turnedQ);
    }
}
