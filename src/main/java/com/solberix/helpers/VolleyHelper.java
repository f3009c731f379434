/*
 * Sends form-encoded requests through a single Volley queue shared by the whole process, with one
 * helper object per request. Callers add parameters and may change the method or callback flag,
 * then call sendAjax. sendAjax adds the common session fields and a timestamp, then queues a
 * VolleyAjaxRequest whose response and error listeners hold this helper. When offline, nothing is
 * sent and the callbacks' failCallback is invoked instead.
 */
package com.solberix.helpers;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.utils.CommonUtils;

import java.util.HashMap;

public class VolleyHelper {

    /**
     * Static, so every helper shares one queue. Each constructor reassigns it, but
     * getQueueInstance creates it only the first time.
     */
    private static RequestQueue requestQueue;
    VolleyAjaxCallbacks callbacks;
    HashMap<String, String> params = new HashMap<String, String>();
    private String url;
    private int requestType = Request.Method.POST;
    private boolean callbackEnabled = true;

    public VolleyHelper(Context context, String url) {
        requestQueue = getQueueInstance(context);
        this.url = url;
    }

    public VolleyHelper(Context context, String url, VolleyAjaxCallbacks callbacks) {
        this.callbacks = callbacks;
        requestQueue = getQueueInstance(context);
        this.url = url;

    }

    public static synchronized RequestQueue getQueueInstance(Context context) {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);

        return requestQueue;
    }

    /**
     * A null value is stored as an empty string, so the key is still sent. A repeated key replaces
     * the earlier value.
     */
    public void addNameValuePair(final String key, final String value) {
        if (value == null)
            params.put(key, "");
        else
            params.put(key, value);
    }

    public void addNameValuePair(final String key, final Integer value) {
        if (value == null)
            params.put(key, "");
        else
            params.put(key, String.valueOf(value));
    }

    public void addNameValuePair(final String key, final Long value) {
        if (value == null)
            params.put(key, "");
        else
            params.put(key, String.valueOf(value));
    }

    public void sendAjax() {
        try {
            if (CommonUtils.isConnected()) {

                if (url.startsWith("https")) {
                    CommonUtils.allowHttpsConnection();
                }
                // These fixed fields are added last and overwrite any caller parameter with the
                // same name.
                params.put("basedata", PreferenceHelper.get("BASE_DATA"));
                params.put("callbackfn", "mobileapp");
                params.put("v2", "1");
                params.put("v3", "1");
                if (callbackEnabled) {
                    // A callback name ending in the current time is sent only while sendCallBack
                    // has not disabled it.
                    params.put("callback", "jqcc17108543446448165930_" + System.currentTimeMillis());
                }
                // A timestamp is appended with "&" when the URL already has a query and with "?"
                // otherwise. For example, "…/check?x=1" becomes "…/check?x=1&t=<millis>".
                String url = this.url.contains("?") ? this.url + "&" + "t=" + System.currentTimeMillis() : this.url + "?" + "t=" + System.currentTimeMillis();

                StringRequest request = new VolleyAjaxRequest(this, requestType, url, new VolleyResponseListener(this, url), new VolleyErrorListener(this));
                // With zero retries and a backoff multiplier of 1.0, a failed request is never
                // resent.
                request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 1.0f));

                requestQueue.add(request);
            } else {
                // Parameters are dropped, so a later sendAjax on this helper sends only the fixed
                // fields.
                params.clear();
                if (callbacks != null) {
                    callbacks.failCallback("", true);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendCallBack(Boolean isSendCallBack) {
        this.callbackEnabled = isSendCallBack;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }
}
