/*
 * ClockPurchaser.purchase posts this to the UI thread when purchased is already TRUE, so the
 * callback gets true without starting a purchase.
 */
package com.nordafen.miwidgets.clock;

final class ClockPurchaser$3 implements Runnable
{
    final ClockPurchaser                  purchaser;
    final ClockPurchaser.PurchaseCallback callback;
    
    ClockPurchaser$3(final ClockPurchaser purchaser, final ClockPurchaser.PurchaseCallback callback)
    {
        this.purchaser   = purchaser;
        this.callback    = callback;
    }
    
    @Override
    public final void
    run()
    {
        this.callback.onResult(purchaser, true);
    }
    
}
