/*
 * Holds orders in items, which starts null until assigned.
 */
package io.almezo.models;

import java.util.ArrayList;

public class OrderList {
    public ArrayList<Order> items;
}
