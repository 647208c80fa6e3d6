package jp.co.cyberagent.android.gpuimage.filter;

/**
 * Stand-in for GPUImage's GPUImageFilter (jp.co.cyberagent.android:gpuimage). The library's
 * filters are OpenGL ES shaders, which Robolectric lacks; here a filter changes one pixel's red,
 * green and blue (0..1, in place) on the CPU. This base leaves them as they are.
 */
public class GPUImageFilter {

    public void apply(float[] rgb) {
    }
}
