/*
 * Has no members at all; instances carry no data.
 */
package io.almezo.models;

public class CategoryList {
}
