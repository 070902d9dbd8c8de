/*
 * Gson maps JSON "id" to ApiID; the other fields keep their names: two amounts, expiry text and
 * two status flags.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

public class Coupon {
    @SerializedName("id")
    public String ApiID;

    public double price;
    public double minPrice;
    public String expiredTime;
    public boolean isExpired;
    public boolean isAvailable;
}
