/*
 * Empty class with nothing declared inside it.
 */
package io.almezo.models;

public class LogisticsList {
}
