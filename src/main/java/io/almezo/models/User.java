/*
 * A user with server id, names, images, contact details, addresses, type, gender and shop. Gson
 * skips the transient ID, HeadID and ShopID.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName("androidID")
    public transient int ID;

    @SerializedName("id")
    public String apiId;

    public String username;

    public String nickname;

    public String headImage;

    public transient String HeadID;

    public Asset asset;

    public String coverImage;

    public String telephone;

    public AddressList addresses;

    public String type;


    public String gender;

    /**
     * Ignores the headImage field and derives the URL from asset. Returns null when there is no
     * asset.
     */
    public String getHeadImage() {
        return asset != null ? asset.remoteUrl : null;

    }

    public String getName() {

        // Falls back to username only when nickname is null; an empty nickname is still returned.
        return nickname != null ? nickname : username;

    }

    public Shop shop;

    public transient String ShopID;
}
