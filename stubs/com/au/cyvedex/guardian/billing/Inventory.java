/*
 * Stand-in for the Play in-app billing helper's Inventory (a billing service, not rebuilt here):
 * the stand-in's inventory holds no purchase.
 */
package com.au.cyvedex.guardian.billing;

public class Inventory {

    public Purchase getPurchase(String sku) {
        return null;
    }
}
