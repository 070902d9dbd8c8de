/*
 * Data for a shop application: owner identity, ID and license images, location, category, contact
 * details and shop assets.
 */
package io.almezo.models;

public class ShopApply {
    public Category category;
    public Landmark landmark;
    public String introduction;
    public Asset licenseAsset;
    public String address;
    public String telephone;
    public String name;
    public int adcode;
    public String fullAddress;
    public double lng;
    public double lat;
    public Asset coverAsset;
    public Asset logoAsset;
    public String shopName;
    /**
     * A boxed Boolean, so it can stay null when not set, unlike the primitive isPersonal flag.
     */
    public Boolean isVisit;
    public String almeZoNumber;

    public String idNumber;

    public boolean isPersonal;

    public Asset idFrontAsset;

    public Asset idBackAsset;

    public String shopCode;

    public Shop shop;
}
