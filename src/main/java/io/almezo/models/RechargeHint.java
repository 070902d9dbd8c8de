/*
 * Pairs a price with its description text.
 */
package io.almezo.models;

public class RechargeHint {
    public int price;
    public String description;
}
