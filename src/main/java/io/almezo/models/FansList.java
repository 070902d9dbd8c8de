/*
 * A count, a total and items; items is null until set.
 */
package io.almezo.models;

import java.util.ArrayList;

public class FansList {
    public int count;
    public int total;
    public ArrayList<Fans> items;
}
