/*
 * Numeric helpers for display density and typed float resources, plus a Base64 byte transform.
 */
package com.nordafen.util;

import android.content.res.Resources;
import android.util.Base64;
import android.util.TypedValue;

public final class MiscUtils
{
    private static Tags.Tag tag = new Tags.Tag("Utils");
    /**
     * Uses system density. At 480 dpi the factor is 3, so 2.5 dp becomes 7.5 and rounds to 8.
     */
    public static float dpToPx(float dp) { return Math.round(dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));  }

    public static float getFloatResource(Resources res, int resource)
    {
        TypedValue outValue = new TypedValue();
        res.getValue(resource, outValue, true);
        return outValue.getFloat();
    }


    /**
     * Decodes Base64, XORs each byte with a rolling key (11, then 10, 199, ... from key =
     * (67*key+41)%256), and encodes again. Any failure returns the empty string.
     */
    public static String xorBase64(String val)
    {
        String output = "";

        try
        {
            final byte[] token = Base64.decode(val, Base64.DEFAULT);

            int key = 11;
            byte[] result = new byte[token.length];
            for(int i = 0; i < token.length; ++i)
            {
                result[i] = (byte) (token[i] ^ key);
                key = (67 * key + 41) % 256;
            }

            output = Base64.encodeToString(result, Base64.DEFAULT);
        }
        catch (Throwable e)
        {
        }

        return output;
    }
}
