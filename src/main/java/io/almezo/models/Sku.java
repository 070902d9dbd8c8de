/*
 * Name, UPC and category of one SKU, as plain public fields.
 */
package io.almezo.models;

public class Sku {
    public String name;
    public String upc;
    public ProductCategory category;
}
