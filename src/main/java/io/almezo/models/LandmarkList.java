/*
 * Declares no members; instances hold no data.
 */
package io.almezo.models;

public class LandmarkList {
}
