package com.cydefen.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named game metric: its raw value is set, and it is named again to ask for computed values.
 */
public class Metrics
{
    private final String name;
    private final long value;

    public Metrics(String name, long value)
    {
        this.name = name;
        this.value = value;
    }

    /**
     * The computed form plus Value; for example score 10 gives {"Name":"score","Value":10}.
     */
    public JSONObject getRawJSONObject() throws JSONException
    {
        JSONObject json = getComputedJSONObject();
        json.put("Value", value);
        return json;
    }

    /**
     * Only the name is sent when asking for computed values; value is left out.
     */
    public JSONObject getComputedJSONObject() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("Name", name);
        return json;
    }
}
