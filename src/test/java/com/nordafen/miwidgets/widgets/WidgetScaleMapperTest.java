/*
 * Checks that WidgetScaleMapper places a scale between 1/max and max on 0..1 on a log scale, with
 * 1 in the middle, and maps it back.
 */
package com.nordafen.miwidgets.widgets;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WidgetScaleMapperTest {
    @Test
    public void logScaleAroundOneRoundTrips() {
        WidgetScaleMapper mapper = new WidgetScaleMapper();
        assertEquals(0f, mapper.toNormalized(2f, .5f), 0f);
        assertEquals(.5f, mapper.toNormalized(2f, 1f), 0f);
        assertEquals(1f, mapper.toNormalized(2f, 2f), 0f);
        // The value is 2 to the power 0.75 * 2 - 1 = 0.5, about 1.41421; the exact match expects
        // 1.414, so the loop allows .001.
        assertEquals(1.414f, mapper.toValue(2f, .75f), 0f);
        for (int step = 0; step <= 10; step++) {
            assertEquals(step / 10f, mapper.toNormalized(2f, mapper.toValue(2f, step / 10f)), .001f);
        }
    }
}
