/*
 * Count, total and review items, with items null until set.
 */
package io.almezo.models;

import java.util.ArrayList;

public class ReviewList {
    public int count;
    public int total;
    public ArrayList<Review> items;
}
