// Stand-in for the billing client library (plain stand-in, no real store): only the members this app calls.
// It answers unpaid; only e.ownedForTests(...) records an owned SKU.
package org.a.a.a;

/** Sends requests to the store once the helper is ready. */
public final class g {
    final e processor;

    g(e processor) {
        this.processor = processor;
    }

    /**
     * Purchase request. No store can sell here: the flow ends in its error, 7 (already owned) for a
     * SKU recorded as owned, else 3 (billing unavailable).
     */
    public void a(String product, String sku, String payload, af flow) {
        ac.a(product);
        final boolean isOwned = e.owned(product).contains(sku);
        if (e.logger != null) {
            e.logger.b("Billing", "purchase " + sku + (isOwned ? ": already owned" : ": billing unavailable"));
        }
        flow.a(isOwned ? 7 : 3);
    }
}
