/*
 * Turns a seek bar position into a parameter for whichever of five filter kinds the instance was
 * built with. The constructor fixes the filter, and each adjust call checks its runtime type and
 * sets the matching value, so one class serves all five; any other filter kind is left untouched.
 */
package com.mibenex.autoblur.adjust;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;

// Sets a filter's value from a seek bar's progress: 0..50 with 25 unchanged, hue 0..360 degrees
public class FilterApplier {
    private final GPUImageFilter filter;

    public FilterApplier(GPUImageFilter filter) {
        this.filter = filter;
    }

    /**
     * Brightness maps 0..50 to -0.5..0.5, so progress 30 gives 0.1. Contrast and saturation map it
     * to 0..2 with 1 at 25, so progress 50 gives 2. Hue takes the progress unchanged as degrees.
     */
    public void adjust(int progress) {
        if (filter instanceof GPUImageBrightnessFilter) {
            ((GPUImageBrightnessFilter) filter).setBrightness((progress - 25) / 50f);
        } else if (filter instanceof GPUImageContrastFilter) {
            ((GPUImageContrastFilter) filter).setContrast(progress / 25f);
        } else if (filter instanceof GPUImageSaturationFilter) {
            ((GPUImageSaturationFilter) filter).setSaturation(progress / 25f);
        } else if (filter instanceof GPUImageWhiteBalanceFilter) {
            // 4000 K (cool) at 0, 5000 K at 25, 7000 K (warm) at 50
            ((GPUImageWhiteBalanceFilter) filter).setTemperature(progress < 25 ? 4000 + progress * 40 : 5000 + (progress - 25) * 80);
        } else if (filter instanceof GPUImageHueFilter) {
            ((GPUImageHueFilter) filter).setHue(progress);
        }
    }
}
