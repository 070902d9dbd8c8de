/*
 * A total plus items; with no constructor, items starts out null.
 */
package io.almezo.models;

import java.util.ArrayList;

public class FlowsList {
    public int total;
    public ArrayList<Flows> items;
}
