/*
 * A preference entry linking a user and a shop with type, amount, order count and time.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ShopPreference {
    public String type;
    public double amount;

    /**
     * Unlike the other models, this ID is not transient, so Gson reads and writes it under
     * androidID.
     */
    @SerializedName("androidID")
    public int ID;

    @SerializedName("id")
    public String ApiID;


    public transient String ShopID;


    public transient String UserID;


    public Date time;

    public Shop shop;

    public User user;

    public int order;

    public String href;
}
