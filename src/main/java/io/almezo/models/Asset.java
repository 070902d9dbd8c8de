/*
 * Gson maps the JSON key "id" onto ApiID; other fields keep their names.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

public class Asset {
    @SerializedName("id")
    public String ApiID;

    public String href;

    public String remoteUrl;
}
