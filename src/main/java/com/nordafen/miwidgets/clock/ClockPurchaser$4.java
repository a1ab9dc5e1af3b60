/*
 * Carries on a purchase that ClockPurchaser.purchase starts through helper.b. When billing.e_3
 * maps "inapp" to true, it passes a listener to helper.a, looks up the flow stored under key
 * 51966, and hands the product id, payload and flow to result.a. Otherwise it reports false at
 * once. Both listener methods call helper.b() first, then set purchased and invoke the callback
 * with the outcome.
 */
package com.nordafen.miwidgets.clock;

import com.nordafen.util.MiscUtils;

import org.a.a.a.ac;
import org.a.a.a.af;
import org.a.a.a.al;

final class ClockPurchaser$4 extends org.a.a.a.l.a
{
    final ClockPurchaser                  purchaser;
    final ClockPurchaser.PurchaseCallback callback;
    
    ClockPurchaser$4(final ClockPurchaser purchaser, final ClockPurchaser.PurchaseCallback callback)
    {
        this.purchaser   = purchaser;
        this.callback    = callback;
    }
    
    @Override
    final public void
    a(final org.a.a.a.g result)
    {
        final org.a.a.a.l billing = purchaser.helper;
        
        ac.a.contains("inapp");
        billing.e_3.containsKey("inapp");
        
        // A missing "inapp" key makes get return null and booleanValue throw, so the map must
        // already contain it.
        if (billing.e_3.get("inapp").booleanValue())
        {
            purchaser.helper.a(new al()
            {
                @Override
                public void
                a(Object data)
                {
                    purchaser.helper.b();
                    
                    purchaser.purchased  = true;
                    
                    callback.onResult(purchaser, true);
                }
                
                @Override
                public void
                a(final int requestCode, final Exception exc)
                {
                    purchaser.helper.b();
                    
                    new StringBuilder("doPurchase(): FAILED - ").append(requestCode)
                            .append(", ").append(exc.getMessage());
                    
                    if (requestCode == 7)
                    {
                        // Error 7: the item is already owned
                        
                        purchaser.purchased  = true;
                        
                        callback.onResult(purchaser, true);
                    }
                    else
                    {
                        // null rather than false, so Boolean.TRUE.equals fails in ClockPurchaser
                        // and the next checkPurchased or purchase goes back to the helper.
                        purchaser.purchased  = null;
                        
                        callback.onResult(purchaser, false);
                    }
                }
                
            });
            
            final String payload = MiscUtils.xorBase64("O4jGHFMf2Y8RHD/IZK+Ol2ovJ11BMzCmqzjWZPFA7rfLyH+VnWYY0gvW66pyHNu7qVYw2Kt57SMtKveo4XtcUE6g67oVsEkf+uivA8Ng/Wh3oNnAf2v4KYqbcYw8Sa3OxGpSLSazudePmjDIwxk3/R516OqkX23ov1cZZOAcKHZoEPmhyJ+/6Nv3UmWNX/msrbTonJ0TJuKv2tq/D3VfOy8tmybh+BAgjHImDUio3VkOA5ovNr5QM7vDaqAsiWp3lWaeIWuXI5EPAPEQvWkn0osfHuFcQ8RIE+OXah/oMIuUqbkYWq+PGJFsZ7XQOYUIMDVQbY6Q2CPuGoswmyUp/e4pFww3EJd7Sd154gH0fQKhcWWag+IwXkT9b84mByX0AEiEfyNT");
            // The listener has already been passed to helper.a, so if this lookup finds no flow,
            // the exception below is thrown and no callback runs.
            final af purchaseFlow = purchaser.helper.a.get(51966);
            
            if (purchaseFlow == null)
            {
                throw new IllegalArgumentException("Purchase flow doesn't exist. Have you forgotten to create it?");
            }
            
            result.a("inapp", "com.nordafen.miwidgets.clock.simple",
                    payload, purchaseFlow);
        }
        else
        {
            // Also null, so a later attempt goes through helper.b again.
            purchaser.purchased = null;
            
            callback.onResult(purchaser, false);
        }
    }
    
}
