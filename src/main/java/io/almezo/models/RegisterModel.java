/*
 * Registration data sent to the API, plus the message and modelState fields a reply may carry.
 */
package io.almezo.models;

import com.google.gson.JsonObject;

public class RegisterModel {
    public boolean isProvider;
    public String code;
    public String inviteCode;
    public String landmark;
    public String userRole;
    public String username;
    public String password;
    public String confirmPassword;
    public String message;
    /**
     * Kept as a raw JsonObject, so its entries are read by key rather than through typed fields.
     */
    public JsonObject modelState;
}
