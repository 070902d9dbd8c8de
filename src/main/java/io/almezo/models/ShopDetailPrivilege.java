/*
 * Constructor gives shopDiscounts an empty list; percent, description and amount are plain public
 * values with defaults of zero or null.
 */
package io.almezo.models;

import java.util.ArrayList;

public class ShopDetailPrivilege {
    public ShopDetailPrivilege() {
        shopDiscounts = new ArrayList<>();
    }

    public double percent;
    public String description;
    public ArrayList<Privilege> shopDiscounts;
    public double amount;
}
