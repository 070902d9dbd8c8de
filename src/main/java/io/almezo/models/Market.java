/*
 * A market with its server id, name and its list of areas. Gson skips the transient local ID.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

public class Market{
    @SerializedName("androidID")
    public transient int ID;

    @SerializedName("id")
    public String apiId;

    public String name;
    public MarketAreaList areas;
}
