// Stand-in for the billing client library (plain stand-in, no real store): only the members this app calls.
// It answers unpaid; only e.ownedForTests(...) records an owned SKU.
package org.a.a.a;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase. */
public final class ad {
    public enum a { PURCHASED, CANCELLED, REFUNDED }

    public final String sku;
    public final ad.a state;
    public final String data;
    public final String signature;

    ad(String sku, ad.a state, String data, String signature) {
        this.sku = sku;
        this.state = state;
        this.data = data;
        this.signature = signature;
    }

    /** Reads the purchase data a purchase screen returns (productId, purchaseState). */
    public static ad a(String data, String signature) throws JSONException {
        final JSONObject json = new JSONObject(data);
        return new ad(json.getString("productId"), ad.a.values()[json.optInt("purchaseState", 0)], data, signature);
    }
}
