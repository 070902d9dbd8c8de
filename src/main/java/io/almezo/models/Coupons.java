/*
 * Holds a list of coupons in items, which is null until set.
 */
package io.almezo.models;

import java.util.ArrayList;

public class Coupons {
    public ArrayList<Coupon> items;
}
