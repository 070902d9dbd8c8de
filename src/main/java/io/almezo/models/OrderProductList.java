/*
 * Constructor creates an empty items list, so order lines can be added or cleared straight away.
 */
package io.almezo.models;

import java.util.ArrayList;

public class OrderProductList {
    public OrderProductList() {
        items = new ArrayList<>();
    }

    public ArrayList<OrderProduct> items;
}
