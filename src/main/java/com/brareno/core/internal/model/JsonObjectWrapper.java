package com.brareno.core.internal.model;

import com.google.gson.JsonObject;

/**
 * Holds any JSON object as it came, or null when the JSON was not an object.
 */
public class JsonObjectWrapper {
    private JsonObject jsonObject;

    public JsonObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JsonObject jsonObject) {
        this.jsonObject = jsonObject;
    }
}
