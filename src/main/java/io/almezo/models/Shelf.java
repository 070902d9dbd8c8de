/*
 * Gson maps JSON "id" to apiID; name keeps its own name.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

public class Shelf {
    @SerializedName("id")
    public String apiID;

    public String name;
}
