/*
 * Has no members; an instance holds no data.
 */
package io.almezo.models;

public class Remain {
}
