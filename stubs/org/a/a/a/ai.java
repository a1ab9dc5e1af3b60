// Stand-in for the billing client library (plain stand-in, no real store): only the members this app calls.
// It answers unpaid; only e.ownedForTests(...) records an owned SKU.
package org.a.a.a;

import java.util.List;

/** Purchase list lookups. */
public final class ai {
    private ai() {
    }

    /** The first purchase of sku in the given state, or null. */
    public static ad a(List<ad> purchases, String sku, ad.a state) {
        for (ad purchase : purchases) {
            if (purchase.sku.equals(sku) && purchase.state == state) {
                return purchase;
            }
        }
        return null;
    }
}
