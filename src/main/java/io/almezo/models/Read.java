/*
 * Wraps a single Post in one public field.
 */
package io.almezo.models;

public class Read {
    public Post post;
}
