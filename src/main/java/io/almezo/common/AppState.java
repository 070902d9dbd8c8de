package io.almezo.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The session and settings every screen reads. The session (token and user) is kept in the
 * preferences across starts: load() restores it, save() writes it.
 */
public class AppState {
    private static final String PREFS = "AppState";

    /** Uploads go to BASE_URL + "upload?fileType=Picture"; the almezo.server setting points it at this machine. */
    public static final String BASE_URL = System.getProperty("almezo.server", "http://marketapi.market.example") + "/";

    public static String Token;
    public static String Username;
    public static boolean IsLoggedIn;
    public static String LandmarkID;
    public static String Lat;
    public static String Lng;
    public static boolean IsRemainPay;

    public static void load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Token = prefs.getString("Token", null);
        Username = prefs.getString("Username", null);
        IsLoggedIn = Token != null && Username != null;
    }

    public static void save(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("Token", Token)
                .putString("Username", Username)
                .apply();
    }
}
