/*
 * One order line with product name, unit, price, quantity and product.
 */
package io.almezo.models;

public class OrderProduct {
    public String productName;
    public String unit;
    public double price;
    public int num;
    public Product product;
}
