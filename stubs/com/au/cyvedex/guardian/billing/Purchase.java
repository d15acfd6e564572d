/* Stand-in for the Play in-app billing helper's Purchase (a billing service, not rebuilt here). */
package com.au.cyvedex.guardian.billing;

public class Purchase {

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku;
    }
}
