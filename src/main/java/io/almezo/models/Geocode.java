/*
 * Empty class: no fields, no methods, no data.
 */
package io.almezo.models;

public class Geocode {
}
