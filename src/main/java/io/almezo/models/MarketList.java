/*
 * Holds items only; the list is null until assigned.
 */
package io.almezo.models;

import java.util.ArrayList;

public class MarketList {
    public ArrayList<Market> items;
}
