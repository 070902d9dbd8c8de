/*
 * A category with server id, name and image asset. Gson skips the transient local ID.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

public class NewCategory {
    @SerializedName("androidID")
    public transient int ID;

    @SerializedName("id")
    public String apiID;

    public Asset asset;

    public String name;
}
