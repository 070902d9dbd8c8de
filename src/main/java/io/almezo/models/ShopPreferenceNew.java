/*
 * Constructor gives shopDiscounts an empty list; shopPreference stays null and percent zero until
 * set.
 */
package io.almezo.models;

import java.util.ArrayList;

public class ShopPreferenceNew {
    public ShopPreferenceNew() {
        shopDiscounts = new ArrayList<>();
    }

    public ShopPreference shopPreference;
    public double percent;
    public ArrayList<Privilege> shopDiscounts;
}
