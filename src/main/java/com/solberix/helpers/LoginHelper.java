/*
 * Decides which screen starts the app's sign-in flow, stores the session from a login reply, and
 * sends the domain check request. checkLoginTypeAndStart reads a saved flag first, then the mobile
 * config from JsonPhp, and launches exactly one activity. saveLogin writes the base data to
 * PreferenceHelper and SessionData. VolleyHelper later sends that base data with every request.
 * getError pulls the server's message out of a refusing reply.
 */
package com.solberix.helpers;

import android.content.Context;
import android.content.Intent;

import com.solberix.activities.GuestLoginActivity;
import com.solberix.activities.LoginActivity;
import com.solberix.activities.PhoneNumberActivity;
import com.solberix.activities.SocialAuthActivity;
import com.solberix.activities.SplashScreenActivity;
import com.solberix.factories.URLFactory;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.jsonphp.MobileConfig;
import com.solberix.utils.SessionData;

import org.json.JSONObject;

public class LoginHelper {
    /**
     * Every branch assigns the intent before the shared flags are added at the end, so adding a
     * branch that leaves it null would break the call to startActivity.
     */
    public static void checkLoginTypeAndStart(final Context mContext) {
        Intent in = null;
        final MobileConfig config = JsonPhp.getInstance().getMobileConfig();
        // A saved LOGGED_IN_AS_COD flag overrides the config entirely and always sends the user to
        // the splash screen.
        if (PreferenceHelper.contains("LOGGED_IN_AS_COD")) {
            in = new Intent(mContext, SplashScreenActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            if (config != null) {
                // The checks run in a fixed priority. Phone number wins, with either "1" or "2".
                // Then come username/password, social and guest, and LoginActivity is the fallback
                // when none is "1".
                if ("1".equals(config.getPhoneNumberEnabled()) || "2".equals(config.getPhoneNumberEnabled())) {
                    in = new Intent(mContext, PhoneNumberActivity.class);
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else if ("1".equals(config.getUsernamePasswordEnabled())) {
                    in = new Intent(mContext, LoginActivity.class);
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else if ("1".equals(config.getSocialAuthEnabled())) {
                    in = new Intent(mContext, SocialAuthActivity.class);
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else if ("1".equals(config.getGuestEnabled())) {
                    in = new Intent(mContext, GuestLoginActivity.class);
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    in = new Intent(mContext, LoginActivity.class);
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            } else {
                // Built-in login type used when no mobile config is available
                switch (1) {

                    case 2:
                    case 3:
                        in = new Intent(mContext, PhoneNumberActivity.class);
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        break;
                    // The switch is on the constant 1, which matches no case, so without a config
                    // LoginActivity is always started.
                    default:
                        in = new Intent(mContext, LoginActivity.class);
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        break;
                }
            }
        }
        // NEW_TASK is set in every branch because startActivity is called on a Context that may
        // not be an Activity.
        in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        mContext.startActivity(in);


    }

    /**
     * The domain name is appended to the checker URL unencoded. The request uses VolleyHelper's
     * defaults, which are POST with the callback parameter on, and DomainCheckCallback receives
     * both the caller's callbacks and the domain.
     */
    public static void checkDomain(final Context context, final String domainName, final VolleyAjaxCallbacks mCALLBACKS) {

        VolleyHelper volleyHelper = new VolleyHelper(context, URLFactory.getCometOnDemandCheckerURL() + domainName, new DomainCheckCallback(mCALLBACKS, domainName));
        volleyHelper.sendAjax();
    }

    /**
     * Keeps the session of a login reply ({"basedata", "id", "name"}); false when the server
     * refused the login ({"error"}) or the reply is not a login.
     */
    public static boolean saveLogin(String response) {
        try {
            JSONObject reply = new JSONObject(response);
            if (!reply.has("basedata")) {
                return false;
            }
            // BASE_DATA is the value VolleyHelper reads and sends as the basedata parameter of
            // every later request.
            PreferenceHelper.save("BASE_DATA", reply.getString("basedata"));
            PreferenceHelper.save("LOGGED_IN", "1");
            // optString stores an empty name when the reply has no "name" field.
            PreferenceHelper.save("USER_NAME", reply.optString("name"));
            SessionData.getInstance().setBaseData(reply.getString("basedata"));
            SessionData.getInstance().setId(reply.getLong("id"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The message of a refusing reply ({"error": message}), or the fallback for any other reply. */
    public static String getError(String response, String fallback) {
        try {
            return new JSONObject(response).getString("error");
        } catch (Exception e) {
            return fallback;
        }
    }
}
