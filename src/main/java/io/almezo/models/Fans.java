/*
 * Links a user to a shop with an order count, amounts and time.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Fans {
    public String href;
    public User user;
    public Shop shop;
    public boolean isFirst;

    public int order;
    public double amount;
    public double remain;

    /**
     * Gson skips transient fields by default, so ID is local only. The server's id arrives in
     * apiID.
     */
    @SerializedName("androidID")
    public transient int ID;

    @SerializedName("id")
    public String apiID;

    public String type;
    public Date time;
}
