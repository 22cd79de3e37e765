/*
 * Wraps one metric name and writes it as a JSON object whose only key is Name, one object per
 * leaderboard metric in a request.
 */
package com.cydefen.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A metric that a leaderboard ranks by.
 */
public class LeaderboardMetric
{
    private final String name;

    public LeaderboardMetric(String name)
    {
        this.name = name;
    }

    public JSONObject toJSON() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("Name", name);
        return json;
    }
}
