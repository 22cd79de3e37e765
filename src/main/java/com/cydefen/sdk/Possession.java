/*
 * Holds an item id and the amount owned, and writes them as a JSON object with ItemId and Value
 * keys, one per entry of a possessions list.
 */
package com.cydefen.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item the player owns, with how much of it.
 */
public class Possession
{
    private final String itemId;
    private final long value;

    public Possession(String itemId, long value)
    {
        this.itemId = itemId;
        this.value = value;
    }

    public JSONObject getJSONObject() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("ItemId", itemId);
        json.put("Value", value);
        return json;
    }
}
