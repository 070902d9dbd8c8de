/*
 * A total plus items; items starts out null.
 */
package io.almezo.models;

import java.util.ArrayList;

public class SkuList {
    public int total;
    public ArrayList<Sku> items;
}
