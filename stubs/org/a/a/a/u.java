// Stand-in for the billing client library (plain stand-in, no real store): only the members this app calls.
// It answers unpaid; only e.ownedForTests(...) records an owned SKU.
package org.a.a.a;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The inventory: per product type, its SKUs and purchases, built from what the processor recorded. */
public final class u {
    public interface a {
        void a(u.c products);
    }

    /** One product type: a its id, c its purchases, d its SKUs. */
    public static final class b {
        public final String a;
        public final List<ad> c;
        public final List<String> d;

        b(String id, List<ad> purchases, List<String> skus) {
            this.a = id;
            this.c = purchases;
            this.d = skus;
        }
    }

    /** The loaded products, by product type. */
    public static final class c implements Iterable<u.b> {
        public final Map<String, u.b> b = new LinkedHashMap<>();

        @Override
        public Iterator<u.b> iterator() {
            return b.values().iterator();
        }
    }

    void load(u.a listener) {
        final u.c products = new u.c();
        for (String product : ac.a) {
            final List<ad> purchases = new ArrayList<>();
            for (String sku : e.owned(product)) {
                purchases.add(new ad(sku, ad.a.PURCHASED, null, null));
            }
            products.b.put(product, new u.b(product, purchases, e.owned(product)));
        }
        listener.a(products);
    }
}
