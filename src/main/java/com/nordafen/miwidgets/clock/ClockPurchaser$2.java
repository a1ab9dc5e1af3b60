/*
 * Handles the result of the query that ClockPurchaser.checkPurchased starts through helper.d. It
 * sets purchaser.purchased to whether ai.a returns non-null for the "inapp" entry's c, the clock
 * product id and ad.a.PURCHASED. It then passes that value to the callback. purchased ends as TRUE
 * or FALSE here, never null, so a TRUE lets checkPurchased and purchase answer at once next time.
 */
package com.nordafen.miwidgets.clock;

import java.util.Collections;

import org.a.a.a.ac;
import org.a.a.a.ad;
import org.a.a.a.ai;
import org.a.a.a.u;

final class ClockPurchaser$2 implements u.a
{
    final ClockPurchaser                  purchaser;
    final ClockPurchaser.PurchaseCallback callback;
    
    ClockPurchaser$2(final ClockPurchaser purchaser, final ClockPurchaser.PurchaseCallback callback)
    {
        this.purchaser   = purchaser;
        this.callback    = callback;
    }
    
    @Override
    public final void
    a(final u.c result)
    {
        for (final u.b productResult : result)
        {
            new StringBuilder("isPurchased(): PRODUCTS ").append(productResult.a);
            new StringBuilder("isPurchased(): SKUS ")
                    .append(Collections.unmodifiableList(productResult.d).toString());
            new StringBuilder("isPurchased(): PURCHASES ")
                    .append(Collections.unmodifiableList(productResult.c).toString());
        }
        
        ac.a("inapp");
        
        // result.b must hold an "inapp" entry; if get returns null, reading c throws and the
        // callback never runs.
        purchaser.purchased =
                ai.a(result.b.get("inapp").c,
                        "com.nordafen.miwidgets.clock.simple", ad.a.PURCHASED)
                   != null;
        
        new StringBuilder("isPurchased(): ").append(purchaser.purchased);
        
        callback.onResult(purchaser, purchaser.purchased);
    }
    
}
