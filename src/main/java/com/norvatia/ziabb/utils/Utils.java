/*
 * Static helpers that qualify node ids with a bot id and copy values between JSONArray and List.
 */
package com.norvatia.ziabb.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
    /**
     * The prefix is added only when ":::" is absent, so repeated calls are harmless: ("b1","n2")
     * gives "b1:::n2", and ("b1","b0:::n2") stays unchanged.
     */
    public static String getBotNodeId(String botId, String nodeId) {
        if (!nodeId.contains(":::"))
            nodeId = botId + ":::" + nodeId;
        return nodeId;
    }

    /**
     * getString throws JSONException for any element that is not a string.
     */
    public static List<String> jsonToList(JSONArray subBots) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < subBots.length(); i++) {
            list.add(subBots.getString(i));
        }
        return list;
    }

    public static JSONArray listToJSON(List<JSONObject> responseList) {
        JSONArray response = new JSONArray();
        for (JSONObject jsonObject : responseList) {
            response.put(jsonObject);
        }
        return response;
    }
}
