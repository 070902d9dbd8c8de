/*
 * Has no fields or methods; an instance carries no data.
 */
package io.almezo.models;

public class PostComments {
}
