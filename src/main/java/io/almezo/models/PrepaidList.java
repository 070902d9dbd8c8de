/*
 * Holds items only, and that list is null until assigned.
 */
package io.almezo.models;

import java.util.ArrayList;

public class PrepaidList {
    public ArrayList<Prepaid> items;
}
