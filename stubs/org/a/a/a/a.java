// Stand-in for the billing client library (plain stand-in, no real store): only the members this app calls.
// It answers unpaid; only e.ownedForTests(...) records an owned SKU.
package org.a.a.a;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/** The helper of one activity: a l that also keeps its purchase flows by request code. */
public class a extends l {
    /** Request code of the flow a(al) creates. */
    static final int PURCHASE_FLOW = 51966;

    public final Map<Integer, af> a = new HashMap<>();
    final Activity activity;

    public a(Activity activity, e processor) {
        super(processor);
        this.activity = activity;
    }

    /** Creates the purchase flow, replacing (and cancelling) one left before. */
    public void a(al listener) {
        final af previous = a.put(PURCHASE_FLOW, new af(processor, listener));
        if (previous != null) {
            previous.cancel();
        }
    }

    /** Destroys the purchase flow: its listener is not called any more. */
    public void b() {
        final af flow = a.remove(PURCHASE_FLOW);
        if (flow != null) {
            flow.cancel();
        }
    }

    /** Stop: also cancels and drops every flow. */
    @Override
    public void a() {
        super.a();
        for (af flow : a.values()) {
            flow.cancel();
        }
        a.clear();
    }
}
