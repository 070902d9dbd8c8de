/*
 * A list of Privilege rules in items, null until set.
 */
package io.almezo.models;

import java.util.ArrayList;

public class Privileges {
    public ArrayList<Privilege> items;
}
