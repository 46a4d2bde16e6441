// Stand-in for Google Play in-app billing v3's Purchase record (the sample helper's class). The
// billing stand-in never makes one by itself: only a test's own call may put one in an Inventory.
package com.lanreLio.PayAgents.util;

public class Purchase {
    private final String sku;
    private final String developerPayload;

    /**
     * The library's Purchase parses these from the purchase JSON and its signature.
     */
    public Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String toString() {
        return "Purchase(sku:" + sku + ")";
    }
}
