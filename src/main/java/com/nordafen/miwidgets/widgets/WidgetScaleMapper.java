/*
 * Maps a scale onto a log axis so 1 sits at 0.5, 1/mid at 0 and mid at 1 (mid 2: 0.5→0, 2→1),
 * rounded to three decimals.
 */
package com.nordafen.miwidgets.widgets;

import com.nordafen.preference.SliderPreference;

public class WidgetScaleMapper implements SliderPreference.ValueMapper {
    @Override
    public final float toNormalized(float mid, float value) {
        return Math.round(
                (1f + (float) (Math.log(value) / Math.log(mid))) / 2f * 1000f) / 1000f;
    }

    @Override
    public final float toValue(float mid, float normalized) {
        return Math.round((float) Math.pow(mid, 2f * normalized - 1.0) * 1000f) / 1000f;
    }
}
