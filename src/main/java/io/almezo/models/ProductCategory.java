/*
 * Gson maps JSON "id" to apiID, next to the category name.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

public class ProductCategory {
    @SerializedName("id")
    public String apiID;

    public String name;
}
