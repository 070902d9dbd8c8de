/*
 * Constructor gives items an empty list, so a new instance has zero items rather than null.
 */
package io.almezo.models;

import java.util.ArrayList;

public class AssetList {
    public AssetList() {
        items = new ArrayList<>();
    }

    public ArrayList<Asset> items;
}
