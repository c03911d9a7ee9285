/*
 * Runs one HTTP request per task off the main thread and delivers the decoded JSON back on it.
 * executeTask starts the task. doInBackground calls doRequest, which gets the URL, method and
 * parameters from the subclass, sends them and reads the body, and that text becomes a JSONObject.
 * onPostExecute then reports error -3001 for a null result when a listener exists. Otherwise it
 * calls parseResponse, which subclasses override to act on the reply.
 */
package com.dalretec.miaodou.sdk.core.task;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequestTask<Params, Progress> extends AsyncTask<Params, Progress, JSONObject> {

    private static final String TAG = "NetRequest";

    /* HTTP Constants */
    private static final int DEFAULT_TIMEOUT = 5000;

    /**
     * HTTP Method Constants
     */
    public interface Method {
        /**
         * These are the values getMethod may return. Any other value matches no case in the
         * switch, so no body is written and the connection keeps its default method.
         */
        public static final int GET = 0;
        public static final int POST = 1;
    }

    protected MDActionListener mActionListener;
    protected Context mContext;

    public BaseRequestTask(Context context, MDActionListener actionListener) {
        mContext = context;
        mActionListener = actionListener;
    }

    public abstract String getRequestURL();

    public abstract int getMethod();

    public abstract List<NameValuePair> getParams(Params... ps);

    protected HashMap<String, String> getResultMap() {
        return null;
    }

    public abstract int getAction();

    @Override
    protected JSONObject doInBackground(Params... params) {
        try {
            String json = doRequest(params);
            if (TextUtils.isEmpty(json))
                return null;

            return new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);

        // With no listener, a null result still reaches parseResponse, so overrides must accept
        // null. isSuccess already returns false for null.
        if (mActionListener != null && result == null) {
            mActionListener.onError(getAction(), -3001);
        } else {
            parseResponse(result);
        }

    }

    protected String getBaseRequestURL() {
        // Read from the miaodou.server system property, with a built-in fallback. Subclasses
        // append their paths directly, so the value must end with a slash.
        return System.getProperty("miaodou.server", "http://192.168.5.200/");
    }

    protected List<NameValuePair> getDefaultParams() {
        // Returns a new mutable list on each call, so subclasses can add their own pairs.
        return new ArrayList<NameValuePair>();
    }

    @SuppressWarnings("unchecked")
    protected final String doRequest(Params... params) {
        // Returns null without connecting when a context is set and AppUtil reports no network.
        // With a null context the check is skipped.
        if (mContext != null && !AppUtil.isNetwork(mContext))
            return null;
        URL url;
        String reqURL = getRequestURL();

        try {

            if (getMethod() == Method.GET) {
                // Parameters go into the query string only for GET. An empty list still leaves a
                // trailing "?".
                reqURL = reqURL + "?" + encodeParams(getParams(params));
            }

            url = new URL(reqURL);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(DEFAULT_TIMEOUT);
            conn.setReadTimeout(DEFAULT_TIMEOUT);
            conn.setDoInput(true);
            conn.setDoOutput(getMethod() == Method.POST);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");


            // Build.VERSION.SDK holds the API level as text, so the Connection: close header is
            // sent only above level 13.
            if (Build.VERSION.SDK != null && Integer.parseInt(Build.VERSION.SDK) > 13) {
                conn.setRequestProperty("Connection", "close");
            }

            switch (getMethod()) {
                case Method.GET:
                    conn.setRequestMethod("GET");
                    break;
                case Method.POST:
                    conn.setRequestMethod("POST");
                    conn.setUseCaches(false);

                    String paramsStr = encodeParams(getParams(params));
                    // The body length is counted in the default charset while the writer uses
                    // UTF-8. The two agree because URLEncoder output is plain ASCII.
                    conn.setFixedLengthStreamingMode(paramsStr.getBytes().length);

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(paramsStr);
                    writer.flush();
                    writer.close();
                    os.close();
                    break;
            }
            conn.connect();

            int responseCode = conn.getResponseCode();
            // Any status other than 200 falls through to return null, and so does an IOException.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuilder resultBuilder = new StringBuilder();

                // Lines are joined with no separator. This keeps the JSON intact but drops line
                // breaks, and the reader uses the default charset.
                while ((line = bufferedReader.readLine()) != null) {
                    resultBuilder.append(line);
                }
                is.close();

                return resultBuilder.toString();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private String encodeParams(List<NameValuePair> params)
            throws UnsupportedEncodingException {
        // Joins URL-encoded name=value pairs with "&" in list order. For example, [("a","x y"),
        // ("b","1")] gives "a=x+y&b=1", and an empty list gives "".
        StringBuilder params_str = new StringBuilder();
        boolean first = true;

        for (NameValuePair nvPair : params) {
            if (first)
                first = false;
            else
                params_str.append("&");

            params_str.append(URLEncoder.encode(nvPair.getName(), "UTF-8"));
            params_str.append("=");
            params_str.append(URLEncoder.encode(nvPair.getValue(), "UTF-8"));
        }

        return params_str.toString();
    }

    protected int getErrorCode(JSONObject result) {
        // Reads the server's "code" field; isSuccess counts only 0 as success.
        return AppUtil.getJsonIntegerValue(result, "code");
    }

    public final boolean isSuccess(JSONObject result) {
        return result != null && getErrorCode(result) == 0;
    }

    protected boolean parseResponse(JSONObject result) {
        return false;
    }

    @SuppressWarnings("unchecked")
    public final void executeTask(Params... params) {
        // Before Ice Cream Sandwich the task uses plain execute. Later versions run it on
        // THREAD_POOL_EXECUTOR, so several tasks can run in parallel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            execute(params);
        } else {
            execOnExecutor(params);
        }
    }

    @SuppressWarnings("unchecked")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void execOnExecutor(Params... params) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

}
