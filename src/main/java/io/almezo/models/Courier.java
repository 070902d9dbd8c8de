/*
 * Declares nothing; an instance of it holds no data.
 */
package io.almezo.models;

public class Courier {
}
