// Stand-in for the billing client library (plain stand-in, no real store): only the members this app calls.
// It answers unpaid; only e.ownedForTests(...) records an owned SKU.
package org.a.a.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The billing processor, one per application. There is no store behind it: the only purchases it
 * knows are the ones a test records with ownedForTests, and it verifies only those.
 */
public class e implements af.b {
    /** Gives the public key; the stand-in keeps it and never reads it. */
    public abstract static class c {
        public abstract String a();
    }

    static v logger;

    private static final Map<String, List<String>> owned = new HashMap<>();

    final Context context;
    final c publicKey;

    public e(Context context, c publicKey) {
        this.context = context;
        this.publicKey = publicKey;
    }

    /** Installs the logger. */
    public static void a(v logger) {
        e.logger = logger;
    }

    /**
     * FOR TESTS ONLY: from now on the store reports these SKUs of the product as owned (no SKU
     * clears them). Nothing in the app calls it; tests should clear what they record.
     */
    public static void ownedForTests(String product, String... skus) {
        owned.put(product, Collections.unmodifiableList(new ArrayList<>(Arrays.asList(skus))));
    }

    static List<String> owned(String product) {
        final List<String> skus = owned.get(product);
        return skus != null ? skus : Collections.<String>emptyList();
    }

    /** Verifier: passes on only the purchases of SKUs recorded as owned. */
    @Override
    public void a(List<ad> purchases, al listener) {
        final List<ad> verified = new ArrayList<>();
        for (ad purchase : purchases) {
            for (List<String> skus : owned.values()) {
                if (skus.contains(purchase.sku) && !verified.contains(purchase)) {
                    verified.add(purchase);
                }
            }
        }
        listener.a(verified);
    }
}
