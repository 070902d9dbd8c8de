/*
 * Gson maps JSON "id" to apiID; the two amounts together form one rule.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

public class Privilege {
    @SerializedName("id")
    public String apiID;

    public double minPrice;   // 满
    public double discount;   // 减
}
