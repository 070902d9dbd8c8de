/*
 * Holds a list of error strings, which stays null until filled.
 */
package io.almezo.models;

import java.util.ArrayList;

public class ModelState {
    public ArrayList<String> error;
}
