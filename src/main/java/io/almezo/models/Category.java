/*
 * Holds a single public name field and nothing else.
 */
package io.almezo.models;

public class Category {
    public String name;
}
