/*
 * A count plus items; items starts out null.
 */
package io.almezo.models;

import java.util.ArrayList;

public class ProductExpireHourList {
    public int count;
    public ArrayList<ProductExpireHour> items;
}
