/*
 * Stand-in for Google Play in-app billing (a store service, not rebuilt here): the purchases the
 * store says are owned.
 */
package com.googlePay.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    private final List<Purchase> purchases;

    Inventory(List<Purchase> purchases) {
        this.purchases = new ArrayList<Purchase>(purchases);
    }

    public List<Purchase> getAllPurchases() {
        return purchases;
    }
}
