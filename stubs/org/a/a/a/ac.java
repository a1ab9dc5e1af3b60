// Stand-in for the billing client library (plain stand-in, no real store): only the members this app calls.
// It answers unpaid; only e.ownedForTests(...) records an owned SKU.
package org.a.a.a;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The product types. */
public final class ac {
    public static final List<String> a = Collections.unmodifiableList(Arrays.asList("inapp", "subs"));

    private ac() {
    }

    /** Throws for an unknown product type. */
    public static void a(String product) {
        if (!a.contains(product)) {
            throw new IllegalArgumentException("Unknown product type: " + product);
        }
    }
}
