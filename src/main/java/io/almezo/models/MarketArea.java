/*
 * One area within a market: server id, name and type. Gson skips the transient local ID.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

public class MarketArea  {
    @SerializedName("androidID")
    public transient int ID;

    @SerializedName("id")
    public String apiId;

    public String name; // 商圈名称
    public String type;
}
