/*
 * Recharge request fields: price, append price and whether a discount is used.
 */
package io.almezo.models;

public class Recharge {
    public int appendPrice;
    public int price;
    public boolean isUseDiscount;
}
