/*
 * Pairs a display name with an integer value, both public.
 */
package io.almezo.models;

public class ProductExpireHour {
    public String name;
    public int value;
}
