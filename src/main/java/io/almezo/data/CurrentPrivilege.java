/*
 * Plain holder of a price, two discounts and their description.
 */
package io.almezo.data;

public class CurrentPrivilege {
    public double truePrice;
    public double firstDiscount;
    public double discount;
    public String discountDescription;
}
