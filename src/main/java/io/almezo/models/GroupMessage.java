/*
 * Bulk message fields: send count, an SMS flag, text and an attached asset.
 */
package io.almezo.models;

public class GroupMessage {
    public int sendNum;
    public boolean isSendBySms;
    public String content;
    public Asset asset;
}
