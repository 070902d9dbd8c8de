/*
 * Holds categories in items, which stays null until assigned.
 */
package io.almezo.models;

import java.util.ArrayList;

public class ProductCategoryList {
    public ArrayList<ProductCategory> items;
}
