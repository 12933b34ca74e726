package com.anjlab.android.iab.v3;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the in-app billing client: answers unpaid for every product, unless a test's own
 * call to purchase marks one bought.
 */
public class BillingProcessor {

    private final Set<String> purchased = new HashSet<>();

    /** Whether that product is bought. */
    public boolean a(String productId) {
        return purchased.contains(productId);
    }

    /** For tests only. */
    public void purchase(String productId) {
        // Marks it bought at once, with no purchase flow.
        purchased.add(productId);
    }
}
