/*
 * A generic API reply. WebFragment treats a result above zero as success.
 */
package io.almezo.models;

public class Result {
    public int result;
    public String description;
    public double price;
    public String message;
    public ModelState modelState;
}
