/*
 * Holds a parsed socket response, meaning its call id plus an optional data map and an optional
 * error map, and can turn its call id and data back into JSON.
 */
package com.calvitix.networkclient.websocket;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.HashMap;

public class GDSocketResponse {
    public String callId;
    public AbstractMap<String, Object> data;
    public AbstractMap<String, Object> errorData;

    public GDSocketResponse(String callId) {
        this.callId = callId;
    }

    /**
     * callId must be present. A numeric id becomes text through Gson's Double, so 7 becomes "7.0".
     * The nested "data" and "error" objects are Gson maps, which is why the AbstractMap casts
     * work.
     */
    public GDSocketResponse(AbstractMap<String, Object> data) {
        this.callId = data.get("callId").toString();
        if (data.get("data") != null) {
            this.data = (AbstractMap<String, Object>)data.get("data");
        }
        if (data.get("error") != null) {
            this.errorData = (AbstractMap<String, Object>)data.get("error");
        }
    }

    /**
     * errorData is not part of the payload, so an error response cannot be written back out from
     * this object.
     */
    public String payload() {
        AbstractMap<String, Object> payloadDict = new HashMap<>();
        payloadDict.put("callId", this.callId);
        payloadDict.put("data", this.data);
        Gson gson = new Gson();
        Type mapType = new TypeToken<AbstractMap<String, Object>>(){}.getType();
        return gson.toJson(payloadDict, mapType);
    }
}
