/*
 * A product as received from the API, covering price and price limits, stock, sales, flags,
 * timing, category and images. Gson fills fields by name, with apiID read from id.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Product {
    @SerializedName("androidID")
    public transient int ID;

    @SerializedName("id")
    public String apiID;

    public transient String ShelfID;

    public transient String ShopID;

    public transient String AssetID;

    public double price;
    public Date expireTime;
    public String name;
    public String unit;
    public boolean isProvider;
    public boolean state;
    public boolean isPass;
    public boolean isTime;
    public double maxPrice;
    public boolean isSend;
    public String description;
    public int sellNum;
    public String productPlace;
    public String productType;
    public Shop shop;
    public Asset asset;
    public AssetList assets;
    public Shelf shelf;
    public int expireHour;

    /**
     * deliveryTime and endTime are strings here, unlike expireTime, which Gson parses as a Date.
     */
    public String deliveryTime;

    public String endTime;
    public int num;
    public double subsidyPrice;
    public double originPrice;
    public boolean isRecommend;
    public boolean isService;
    public int almezoSellNum;

    public int distance;

    /**
     * Tiered prices, each StepPrice pairing a num with a price.
     */
    public StepPriceList prices;

    public int limitNum;

    public String href;
    public ProductCategory productCategory;

    public NewCategory newCategory;
}
