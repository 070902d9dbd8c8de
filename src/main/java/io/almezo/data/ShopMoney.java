/*
 * Holds a shop's remaining balance and its total amount, both as plain doubles.
 */
package io.almezo.data;

public class ShopMoney {
    public double remain;
    public double total;
}
