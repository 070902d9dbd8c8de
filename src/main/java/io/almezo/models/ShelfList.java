/*
 * Holds shelves in items, which is null until assigned.
 */
package io.almezo.models;

import java.util.ArrayList;

public class ShelfList {
    public ArrayList<Shelf> items;
}
