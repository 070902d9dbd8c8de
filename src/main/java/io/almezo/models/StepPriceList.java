/*
 * Holds step prices. items starts as an empty list.
 */
package io.almezo.models;

import java.util.ArrayList;

public class StepPriceList {
    public StepPriceList() {
        items = new ArrayList<>();
    }

    public ArrayList<StepPrice> items;
}
