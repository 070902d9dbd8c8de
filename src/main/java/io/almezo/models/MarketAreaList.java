/*
 * A counted list of market areas. The constructor starts items as an empty list.
 */
package io.almezo.models;

import java.util.ArrayList;

public class MarketAreaList {
    public MarketAreaList() {
        this.items = new ArrayList<MarketArea>();
    }

    public int count;
    public ArrayList<MarketArea> items;
}
