/*
 * Gson maps JSON "id" to apiID; href, content text and the attached AssetList keep their names.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

public class Post {
    @SerializedName("id")
    public String apiID;

    public String href;

    public String content;

    public AssetList assets;
}
