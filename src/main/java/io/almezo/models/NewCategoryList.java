/*
 * A page of categories with count, total and limit. items starts as an empty list.
 */
package io.almezo.models;

import java.util.ArrayList;

public class NewCategoryList {
    public NewCategoryList() {
        items = new ArrayList<>();
    }

    public int count;
    public int total;
    public int limit;

    public ArrayList<NewCategory> items;
}
