/*
 * Posts pending records to the ThirdRecord Uprecord endpoint. After a success reply it removes the
 * uploaded records from the local RecordsCache. executeTask needs two strings: the records
 * payload, sent as record_arr, and a comma-separated list of ids.
 */
package com.dalretec.miaodou.sdk.core.task;

import android.content.Context;
import android.text.TextUtils;

import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.dao.RecordsCache;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UploadRecordsTask extends BaseRequestTask<String, Integer> {

    private String ids;

    public UploadRecordsTask(Context context, MDActionListener actionListener) {
        super(context, actionListener);
    }

    @Override
    public String getRequestURL() {
        return getBaseRequestURL() + "thirdapi/ThirdRecord/Uprecord";
    }

    @Override
    public int getMethod() {
        return Method.POST;
    }

    @Override
    public List<NameValuePair> getParams(String... params) {
        List<NameValuePair> requestParams = getDefaultParams();
        requestParams.add(new BasicNameValuePair("record_arr", params[0]));
        // ids is set here on the background thread and read later in parseResponse, so the
        // deletion depends on getParams having run.
        ids = params[1];

        return requestParams;
    }

    @Override
    public int getAction() {
        // This is the action code passed to the listener together with -3001 when the result is
        // null.
        return 0;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
    }

    @Override
    protected boolean parseResponse(JSONObject result) {
        if(isSuccess(result)) {
            if(mContext != null) {
                String[] idArray = ids.split(",");

                RecordsCache cache = new RecordsCache(mContext);
                for(String id : idArray) {
                    // Each id loses its first and last characters before deletion, so ids
                    // "'7','15'" delete 7 and 15. Ids of two characters or fewer are skipped.
                    if(TextUtils.isEmpty(id) || id.length() <= 2)
                        continue;

                    cache.deleteRecords(id.substring(1, id.length() - 1));
                }

                return true;
            }
        }

        // When the reply is not a success or there is no context, the method returns the base
        // result, false.
        return super.parseResponse(result);
    }
}
