/*
 * A shop as received from the API and as passed between Android components. Gson fills it by field
 * name, reads apiId from id and skips transient fields. As a Parcelable it carries only apiId,
 * name, address and telephone. After unparceling, the other fields keep their defaults: href is
 * empty, while market and marketArea are null. GetItemType returns a fixed value for the ItemType
 * interface.
 */
package io.almezo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Shop implements ItemType, Parcelable {

    @Override
    public int GetItemType() {
        return 2;
    }

    @SerializedName("androidID")
    public transient int ID;

    @SerializedName("id")
    public String apiId;

    public transient String UserID;

    public String name;

    public String address;

    public String telephone;

    public transient String LogoID;

    public Asset logoAsset;

    public transient String CoverID;

    public Asset coverAsset;

    public double lng;

    public double lat;


    public String image;

    /**
     * The initializer runs in both constructors, so href starts as an empty string even for a shop
     * read from a Parcel.
     */
    public String href="";

    public String ShopType;

    public String CategoryID;

    public Category category;

    public String introduction;

    public String categoryDisplay;

    public int browseCount;

    // 现金好评
    public int goodCount;

    // 现金差评
    public int badCount;

    // 总评
    public int reviewCount;

    public int orderCount;

    public int favCount;

    public User owner;

    public int startHour;

    public int endHour;

    public String almeZoNumber;

    public int distance;

    public String shopCode;

    public Market market;

    public MarketArea marketArea;

    public String ShopOneLiner;

    public double fare;
    public boolean isFav;
    public boolean isVisit;
    public boolean isHaveProduct;
    public String status;

    public String alipayName;
    public String alipayAccount;

    public boolean isUseDiscount;

    public PostList posts;

    public int isPrepaid;
    public int middleCount;

    /**
     * Transient and separate from orderCount, which Gson does fill; the two names differ only in
     * case.
     */
    public transient int OrderCount;

    /**
     * Market and area start non-null, so a new shop's nested fields can be set directly. The
     * Parcel constructor does not create them.
     */
    public Shop(){
        this.market = new Market();
        this.marketArea = new MarketArea();
    }

    /**
     * Reads in the same order writeToParcel writes: apiId, name, address, telephone. Changing one
     * side needs the same change on the other.
     */
    private Shop(Parcel source){
        this.apiId = source.readString();
        this.name = source.readString();
        this.address = source.readString();
        this.telephone = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.apiId);
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeString(this.telephone);
    }

    /**
     * Parcelable requires this static to rebuild shops and shop arrays from a Parcel.
     */
    public static final Parcelable.Creator<Shop> CREATOR = new Parcelable.Creator<Shop>() {
        @Override
        public Shop createFromParcel(Parcel source) {
            return new Shop(source);
        }

        @Override
        public Shop[] newArray(int size) {
            return new Shop[size];
        }
    };
}
