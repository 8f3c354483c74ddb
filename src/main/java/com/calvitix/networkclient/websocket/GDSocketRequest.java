/*
 * Builds the JSON text of an outgoing socket request from its method, call id and data map. It can
 * be filled in field by field, or built from the map that sendRequest assembles.
 */
package com.calvitix.networkclient.websocket;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.HashMap;

public class GDSocketRequest {
    public String method;
    public String callId;
    public AbstractMap<String, Object> data;
    public boolean requiredCallback;

    public GDSocketRequest() {

    }

    /**
     * Expects "method" to be present, since it is read with toString. Only the string "true" sets
     * requiredCallback, and "params" must be a map or null.
     */
    public GDSocketRequest(AbstractMap<String, Object> data) {
        if (data.get("callId") != null) {
            this.callId = data.get("callId").toString();
        }
        if (data.get("requiredCallback") != null) {
            this.requiredCallback = data.get("requiredCallback").toString().equals("true");
        }
        this.method = data.get("method").toString();
        this.data = (AbstractMap<String, Object>)data.get("params");
    }

    /**
     * requiredCallback is not part of the payload; only method, callId and data are written.
     */
    public String payload() {
        AbstractMap<String, Object> payloadDict = new HashMap<>();
        payloadDict.put("method", this.method);
        payloadDict.put("callId", this.callId);
        payloadDict.put("data", this.data);
        Gson gson = new Gson();
        Type mapType = new TypeToken<AbstractMap<String, Object>>(){}.getType();
        return gson.toJson(payloadDict, mapType);
    }
}
