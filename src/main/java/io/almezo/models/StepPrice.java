/*
 * One price tier: a num paired with its price.
 */
package io.almezo.models;

public class StepPrice {
    public int num;
    public double price;
}
