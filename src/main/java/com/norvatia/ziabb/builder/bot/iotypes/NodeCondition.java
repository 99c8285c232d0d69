/*
 * Represents a node condition as a value, a type string and an optional fallback node id. fromJSON
 * builds the whole list from a JSON array, and toJSON writes one condition back. fromJSON
 * qualifies each fallback with the bot id through Utils.getBotNodeId, while value and type stay
 * raw strings.
 */
package com.norvatia.ziabb.builder.bot.iotypes;

import com.norvatia.ziabb.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NodeCondition {

    private String value;
    private String type;
    private String fallback;

    /**
     * Each array element must be an object, and missing keys become null; a fallback "n2" with
     * botid "b1" becomes "b1:::n2", while an id that already holds ":::" is kept as given.
     */
    public static List<NodeCondition> fromJSON(JSONArray conditionJSON, String botid) {
        List<NodeCondition> nodeConditions = new ArrayList<>();
        for (int i = 0; i < conditionJSON.length(); i++) {
            JSONObject cond = conditionJSON.getJSONObject(i);
            String type = cond.has("type") ? cond.getString("type") : null;
            String value = cond.has("value") ? cond.getString("value") : null;
            String fallback = cond.has("fallback") ? cond.getString("fallback") : null;
            if (fallback != null)
                fallback = Utils.getBotNodeId(botid, fallback);
            nodeConditions.add(new NodeCondition(value, type, fallback));
        }
        return nodeConditions;
    }

    public NodeCondition(String value, String type, String fallback) {
        this.value = value;
        this.type = type;
        this.fallback = fallback;
    }

    public String getFallback() {
        return fallback;
    }

    public String getValue() {
        return value;
    }

    public void setFallback(String fallback) {
        this.fallback = fallback;
    }

    public String getType() {
        return type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setType(String type) {
        this.type = type;
    }

    public JSONObject toJSON() {
        // org.json drops a key whose value is null, so a condition without fallback produces no
        // "fallback" key at all.
        return new JSONObject().put("value", value).put("type", type).put("fallback", fallback);
    }
}
