// Stand-in for the billing client library (plain stand-in, no real store): only the members this app calls.
// It answers unpaid; only e.ownedForTests(...) records an owned SKU.
package org.a.a.a;

/** Logger the processor writes to once installed with e.a(v). */
public interface v {
    void a(String tag, String message);

    void a(String tag, String message, Throwable error);

    void b(String tag, String message);
}
