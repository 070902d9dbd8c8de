/*
 * Count, total and shop items; items starts null.
 */
package io.almezo.models;

import java.util.ArrayList;

public class ShopList {
    public int count;
    public int total;
    public ArrayList<Shop> items;
}
