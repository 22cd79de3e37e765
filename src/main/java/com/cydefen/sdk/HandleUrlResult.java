/*
 * Parses the native core's JSON answer about a URL into a handled flag and a map of query values
 * as strings. Any failure while parsing, such as a missing Handled or Parameters key or a value
 * that isn't a string, sets the result to unhandled.
 */
package com.cydefen.sdk;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * What the native core says of a URL: whether it has the app's scheme, and its query values.
 */
public class HandleUrlResult
{
    private boolean handled;
    private final Map<String, String> parameters = new HashMap<String, String>();

    public HandleUrlResult(String json)
    {
        try
        {
            JSONObject result = new JSONObject(json);
            handled = result.getBoolean("Handled");
            JSONObject values = result.getJSONObject("Parameters");
            for (Iterator<String> it = values.keys(); it.hasNext();)
            {
                String key = it.next();
                parameters.put(key, values.getString(key));
            }
        }
        catch (Exception e)
        {
            // Keys copied before the failure stay in the map; only the flag is forced back to
            // false.
            handled = false;
        }
    }

    public boolean isHandled()
    {
        return handled;
    }

    public Map<String, String> getParameters()
    {
        // Returns the field itself, so a caller's changes show in later calls.
        return parameters;
    }
}
