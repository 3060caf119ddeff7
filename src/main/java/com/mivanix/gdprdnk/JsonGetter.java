package com.mivanix.gdprdnk;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonGetter {
    GDPRRequest request;
    JSONObject responseJSON;
    Boolean status;
    String serverUrl;

    JsonGetter(String url)
    {
        serverUrl = url;
        request = new GDPRRequest();
        responseJSON = null;
        status = false;
    }

    // The response is cached once its status and nested object are read; later calls read further
    // keys from it. A failed read caches nothing, so the next call fetches again.
    public String ParseJsonResponse(String key, String targetStatus, String object_key, boolean return_status) throws IOException {
        if (request == null)
            return null;
        try{
            if (responseJSON == null) {
                String response = request.SendRequest(serverUrl);
                if (response == null)
                    return  null;

                JSONObject json = new JSONObject (response);
                // With return_status false, status is always true and the "status" field is never
                // read.
                if (!return_status) {
                    status = true;
                }else{
                    status = json.getString("status").equals(targetStatus);
                }
                // An empty key keeps the top-level object; otherwise the cache becomes the nested
                // object, so later keys are looked up inside it.
                if(!"".equals(object_key)) {
                    json = json.getJSONObject(object_key);
                }
                responseJSON = json;
            }
            // A JSON error, including a missing key or an empty response body, yields "" rather
            // than null.
            return responseJSON.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }
}
