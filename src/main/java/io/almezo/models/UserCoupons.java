/*
 * Declares no members; an instance carries no data.
 */
package io.almezo.models;

public class UserCoupons {
}
