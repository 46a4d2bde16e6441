// Stand-in for Google Play in-app billing v3's Inventory (the sample helper's class): the purchases
// the account still owns. The stand-in's account owns nothing.
package com.lanreLio.PayAgents.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    private final List<Purchase> purchases = new ArrayList<Purchase>();

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchases);
    }
}
