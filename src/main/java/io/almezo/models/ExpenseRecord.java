/*
 * A page of orders with total, limit, remaining and spent amounts. The constructor starts orders
 * as an empty list.
 */
package io.almezo.models;

import java.util.ArrayList;

public class ExpenseRecord {
    public ExpenseRecord() {
        this.orders = new ArrayList<Order>();

    }
    public ArrayList<Order> orders;
    public int total;

    public int limit;

    public double remain;

    public double amount;
}
