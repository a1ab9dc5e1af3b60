// Stand-in for the billing client library (plain stand-in, no real store): only the members this app calls.
// It answers unpaid; only e.ownedForTests(...) records an owned SKU.
package org.a.a.a;

/** Listener of one request: a(Object) with its result, or a(int, Exception) with the store's response code. */
public interface al {
    void a(Object result);

    void a(int responseCode, Exception error);
}
