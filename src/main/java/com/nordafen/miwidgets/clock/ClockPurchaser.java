/*
 * Answers whether the clock product is owned and starts its purchase, caching the answer in
 * purchased. When purchased is TRUE, checkPurchased and purchase each reply true on the UI thread.
 * Otherwise they hand a ClockPurchaser$2 or ClockPurchaser$4 callback to the helper taken from the
 * application's holder for this activity.
 */
package com.nordafen.miwidgets.clock;

import android.app.Activity;

import com.nordafen.util.Tags.Tag;

import org.a.a.a.u;

final public class ClockPurchaser
{
    static Tag              logger      = new Tag("ClockWidgetPurchaser");

    final public org.a.a.a.a helper;
    
    final public Activity   activity;
    
    u         billingClient;

    /**
     * TRUE, FALSE or null; only TRUE skips the helper, so both FALSE and null lead to a fresh
     * query.
     */
    Boolean                 purchased;
    
    public interface
    PurchaseCallback
    {
        public void
        onResult(final ClockPurchaser purchaser, final Boolean result);
    }

    public ClockPurchaser(final Activity activity)
    {
        this.activity   = activity;

        final ClockMainApplication.ActivityHolder holder = ((ClockMainApplication) activity.getApplication())
                .activityHolders.get(activity);

        // helper stays null when the application has no holder for this activity; both public
        // methods use helper only when purchased is not TRUE.
        this.helper     = holder != null ? holder.getBillingHelper() : null;
    }

    public void
    checkPurchased(final PurchaseCallback callback)
    {
        if (Boolean.TRUE.equals(purchased))
        {
            activity.runOnUiThread(new ClockPurchaser$1(this, callback));
        }
        else
        {
            billingClient = helper.d(new ClockPurchaser$2(this, callback));
        }
    }

    public void
    purchase(final PurchaseCallback callback)
    {
        if (Boolean.TRUE.equals(purchased))
        {
            activity.runOnUiThread(new ClockPurchaser$3(this, callback));
        }
        else
        {
            helper.b(new ClockPurchaser$4(this, callback));
        }
    }

}
