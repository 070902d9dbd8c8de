/*
 * Declares no members, so instances carry no data.
 */
package io.almezo.models;

public class PostGroupList {
}
