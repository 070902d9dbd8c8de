/*
 * Gson reads the JSON key "id" into ApiID; the shop and last update time keep their names.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Conversation {
    @SerializedName("id")
    public String ApiID;

    public Shop shop;

    public Date lastUpdateTime;
}
