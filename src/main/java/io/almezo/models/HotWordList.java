/*
 * Has no members, so an instance carries nothing.
 */
package io.almezo.models;

public class HotWordList {
}
