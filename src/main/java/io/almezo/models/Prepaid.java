/*
 * A prepaid offer for a shop: price, append price and type.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

public class Prepaid{
    @SerializedName("id")
    public String apiID;
    public int price;
    public int appendPrice;
    public String type;
    public Shop shop;
}
