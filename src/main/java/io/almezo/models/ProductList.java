/*
 * Paged reply of count, total and items; OrderSubmitFragment stops paging once it holds total
 * items.
 */
package io.almezo.models;

import java.util.ArrayList;

public class ProductList {
    public int count;
    public int total;
    public ArrayList<Product> items;
}
