// Stand-in for the billing client library (plain stand-in, no real store): only the members this app calls.
// It answers unpaid; only e.ownedForTests(...) records an owned SKU.
package org.a.a.a;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Connects to the processor: ready from c() (start) until a() (stop). */
public class l {
    /** Runs once the helper is ready. */
    public abstract static class a {
        public abstract void a(g requests);
    }

    /** Product types supported, filled when started. */
    public final Map<String, Boolean> e_3 = new HashMap<>();
    final e processor;
    private final List<l.a> waiting = new ArrayList<>();
    private boolean started;

    l(e processor) {
        this.processor = processor;
    }

    /** Start: ready now, so the waiting listeners run, each once. */
    public void c() {
        started = true;
        for (String product : ac.a) {
            e_3.put(product, Boolean.TRUE);
        }
        final List<l.a> ready = new ArrayList<>(waiting);
        waiting.clear();
        for (l.a listener : ready) {
            listener.a(new g(processor));
        }
    }

    /** Stop: drops the waiting listeners. */
    public void a() {
        started = false;
        waiting.clear();
        e_3.clear();
    }

    /** Runs the listener once ready: at once if started, else at c(). */
    public void b(l.a listener) {
        if (started) {
            listener.a(new g(processor));
        } else {
            waiting.add(listener);
        }
    }

    /** Returns a new inventory that loads, once ready, and then calls the listener. */
    public u d(final u.a listener) {
        final u inventory = new u();
        b(new l.a() {
            @Override
            public void a(g requests) {
                inventory.load(listener);
            }
        });
        return inventory;
    }
}
