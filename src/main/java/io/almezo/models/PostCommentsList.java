/*
 * Empty class: nothing declared, nothing held.
 */
package io.almezo.models;

public class PostCommentsList {
}
