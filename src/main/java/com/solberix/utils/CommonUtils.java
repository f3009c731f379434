package com.solberix.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.util.Base64;

import com.solberix.helpers.PreferenceHelper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class CommonUtils {

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) PreferenceHelper.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The text's UTF-8 bytes in base64. */
    public static byte[] encodeBase64(String text) {
        return Base64.encode(text.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    /** The wallpaper chosen in the settings (WALLPAPER, a drawable's name) behind the view, if one was chosen. */
    public static void showWallpaper(View view) {
        if (PreferenceHelper.contains("WALLPAPER")) {
            Context context = view.getContext();
            view.setBackgroundResource(context.getResources().getIdentifier(PreferenceHelper.get("WALLPAPER"), "drawable", context.getPackageName()));
        }
    }

    /** Registers a receiver for the app's own broadcasts of this action. */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter(action);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /** What the transport publishes to the buddy while the user types. */
    public static String getTypingStartMessage() {
        return "{\"type\":\"typing_start\"}";
    }

    /** What the transport publishes to the buddy who sent the message with this id, once it is read. */
    public static String getReadTickMessage(String id) {
        return "{\"type\":\"read\",\"id\":" + JSONObject.quote(id) + "}";
    }

    /**
     * Lets HTTPS requests reach sites with self-signed certificates that the device trusts: the
     * certificate must be one the platform trusts, and must name the host.
     */
    public static void allowHttpsConnection() {
        try {
            TrustManager[] platformTrust = {new PlatformTrustManager()};
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, platformTrust, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new PlatformHostnameVerifier());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A play time in milliseconds as minutes and seconds, "mm:ss". */
    public static String convertTimeStampToDurationTime(long timestamp) {
        long seconds = timestamp / 1000;
        return String.format(java.util.Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
