/*
 * An order as exchanged with the API, covering prices, discounts, prepaid amounts, status,
 * delivery and refund details, shop, user and ordered products. Gson maps fields by name, so
 * renaming a field changes its JSON key. Only apiID is mapped from a different key, id.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Order {
    @SerializedName("id")
    public String apiID;

    public double price;  // 订单金额

    public boolean isFirst;

    public double firstDiscount;
    public double refundPrice;
    public double invalidPrice;

    public OrderProductList orderProducts;

    public String title;

    public String status;

    public Date creationTime;

    public String remark;

    public String orderNumber;

    public String code;

    public String dealNumber;

    public String enterDealNumber;

    public String courierNumber;

    public String orderType;

    public Logistics courierCompany;

    public boolean isPriceModify;

    public boolean isSelfTake;

    public String payType;

    public String telephone;

    public int confirmCountdown;

    public int reviewCountdown;

    public Date reviewTime;

    public String refundAccount;

    public String refundReason;

    public double almezoAmount;

    public Date deliveryTime;

    public Date endTime;

    public double discount;

    public double fare;

    public double prepaidAmount;

    public double prepaidAppend;

    public String discountDescription;

    /**
     * createTime and arrivalTime are plain strings, while creationTime, reviewTime, deliveryTime
     * and endTime are Dates that Gson parses.
     */
    public String createTime;

    public String arrivalTime;

    public Shop shop;

    public User user;

    public String address;

    public String receiver;

    public Asset asset;

    public Order() {
        // orderProducts starts as an empty list, so a new Order has a list to work with before any
        // products are set.
        orderProducts = new OrderProductList();
    }

}
