/*
 * One method, GetItemType, returns an int that each implementer supplies.
 */
package io.almezo.models;

public interface ItemType {
    int GetItemType();
}
