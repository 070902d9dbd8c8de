/*
 * A title paired with a content URL string, both public and mutable.
 */
package io.almezo.models;

public class Link {
    public String title;
    public String contentUrl;
}
