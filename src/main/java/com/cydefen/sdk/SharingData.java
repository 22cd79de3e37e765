package com.cydefen.sdk;

import android.app.Activity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the app shares: a text and a link.
 */
public class SharingData
{
    private final String text;
    private final String link;

    public SharingData(String text, String link)
    {
        this.text = text;
        this.link = link;
    }

    /**
     * Null when the JSON can't be built, for example without a recipients list.
     */
    public String toJSONStringWithRecipients(Activity activity, List<String> recipients)
    {
        try
        {
            JSONArray to = new JSONArray();
            // A null recipients list throws here and ends in the catch below.
            for (String recipient : recipients)
                to.put(recipient);

            // org.json drops a key put with a null value, so a null link leaves Link out.
            JSONObject json = new JSONObject();
            json.put("Text", text);
            json.put("Link", link);
            json.put("Recipients", to);
            return json.toString();
        }
        catch (Exception e)
        {
            // The caller treats null as "start no request" and returns 0.
            return null;
        }
    }
}
