/*
 * Declares no members, so an instance holds nothing.
 */
package io.almezo.models;

public class AddressList {
}
