// Stand-in for the billing client library (plain stand-in, no real store): only the members this app calls.
// It answers unpaid; only e.ownedForTests(...) records an owned SKU.
package org.a.a.a;

import java.util.List;

/** A purchase flow: ends once, in its listener's a(Object) or a(int, Exception), unless cancelled first. */
public final class af {
    /** Verifies purchases, then calls the listener with the list of verified ones. */
    public interface b {
        void a(List<ad> purchases, al listener);
    }

    public final b a;
    private al listener;

    af(b verifier, al listener) {
        this.a = verifier;
        this.listener = listener;
    }

    /** Ends the flow with the store's response code. */
    public void a(int responseCode) {
        fail(responseCode, new Exception("Billing response " + responseCode));
    }

    /** Ends the flow with an exception. */
    public void a(Exception error) {
        fail(-1, error);
    }

    void cancel() {
        listener = null;
    }

    private al take() {
        final al taken = listener;
        listener = null;
        return taken;
    }

    private void fail(int responseCode, Exception error) {
        final al taken = take();
        if (taken != null) {
            taken.a(responseCode, error);
        }
    }

    /** Receives the verifier's result and ends the flow with the first verified purchase. */
    public final class a implements al {
        @Override
        public void a(Object verified) {
            final List<?> purchases = (List<?>) verified;
            if (purchases.isEmpty()) {
                fail(-1, new Exception("Purchase not verified"));
            } else {
                final al taken = take();
                if (taken != null) {
                    taken.a(purchases.get(0));
                }
            }
        }

        @Override
        public void a(int responseCode, Exception error) {
            fail(responseCode, error);
        }
    }
}
