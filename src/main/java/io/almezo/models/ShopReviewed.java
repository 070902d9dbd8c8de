/*
 * Has no fields or methods; instances hold no data.
 */
package io.almezo.models;

public class ShopReviewed {
}
