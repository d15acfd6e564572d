package com.au.cyvedex.guardian.billing;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test shadow of the billing stand-in's Inventory: it holds the upgrade while a test sets paid. */
@Implements(Inventory.class)
public class PaidInventory {

    public static boolean paid;

    @Implementation
    public Purchase getPurchase(String sku) {
        return paid ? new Purchase(sku) : null;
    }
}
