/*
 * A message in a conversation: text, optional asset, sender flag, time, confirmation, type and
 * status. Gson maps apiID from id.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Message {
    public String href;

    public Conversation conversation;
    public String ConversationID;

    public String content;

    public Asset asset;
    /**
     * AssetID, ID and the local and remote asset paths are transient. Gson skips them, so they
     * exist only on the device.
     */
    public transient String AssetID;

    @SerializedName("androidId")
    public transient int ID;

    @SerializedName("id")
    public String apiID;

    public transient String localAssetPath;

    public transient String remoteAssetUrl;

    public boolean isFromUser;

    public Date time;

    public boolean Confirmed;

    public String messageType;

    public String messageStatus;
}
