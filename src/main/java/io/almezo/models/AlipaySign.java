/*
 * An empty class with no fields or methods.
 */
package io.almezo.models;

public class AlipaySign {
}
