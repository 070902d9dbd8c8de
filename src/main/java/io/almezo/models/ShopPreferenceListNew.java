/*
 * Count, total and items, with items null until set.
 */
package io.almezo.models;

import java.util.ArrayList;

public class ShopPreferenceListNew {
    public int count;
    public int total;
    public ArrayList<ShopPreferenceNew> items;
}
