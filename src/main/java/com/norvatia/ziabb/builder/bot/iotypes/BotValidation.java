/*
 * Parses validation rules from a JSON array, each tying a variable, a comparison, a value and a
 * validation kind to the node ids to move to. While parsing, every node id is passed through
 * Utils.getBotNodeId together with the bot id, so the stored ids are the converted forms. toJSON
 * writes those converted ids back out without converting them again.
 */
package com.norvatia.ziabb.builder.bot.iotypes;

import com.norvatia.ziabb.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BotValidation {

	/**
	 * Defaults: variable null (unlike the other strings, which default to ""), condition "=", type
	 * "simple", value "" and keyword "". The success id is "" when absent and is converted only
	 * when present.
	 */
	public static List<BotValidation> fromJSON(JSONArray validationJSON, String botid) {
		List<BotValidation> botValidations = new ArrayList<>();
		for(int i = 0; i < validationJSON.length(); i++) {
			JSONObject cond = validationJSON.getJSONObject(i);
			
			String variable = cond.has("variable")?cond.getString("variable"):null;
			
			String con = (cond.has("condition"))?cond.getString("condition"):"=";
			Condition condition = Condition.getType(con);
			
			String vtype = (cond.has("type"))?cond.getString("type"):"simple";
			BotValidationType type = BotValidationType.getType(vtype);
			
			String value = (cond.has("value"))?cond.getString("value"):"";
			
			String successNode = cond.has("success")?Utils.getBotNodeId(botid, cond.getString("success")):"";
			
			// A missing "nextNode" becomes an empty object, so the loop below does nothing.
			JSONObject nextNode = cond.has("nextNode")?cond.getJSONObject("nextNode"):new JSONObject();
			
			// Each value must be a string, or getString throws. Values are replaced in the same
			// nested object taken from the input, so the caller's JSON also ends up holding the
			// converted ids. For example {"yes":"n1"} becomes {"yes": Utils.getBotNodeId(botid,
			// "n1")}.
			for(String key:nextNode.keySet()) {
				String val = nextNode.getString(key);
				nextNode.put(key, Utils.getBotNodeId(botid, val));
			}
			
			String keyword = cond.has("keyword")?cond.getString("keyword"):"";
			
			BotValidation validation = new BotValidation(condition, successNode, value, variable, type, nextNode, keyword);
			botValidations.add(validation);
		}
		return botValidations;
	}
	
	private Condition condition;
	private String keyword;
	private JSONObject nextNodeFromExternal;
	private String successNode;
	private BotValidationType type;
	private String value;
	private String variable;
	
	/**
	 * The parameter order (condition, successNode, value, variable, type, nextNode, keyword)
	 * differs from the field order, so match arguments by name when calling it.
	 */
	public BotValidation(Condition condition, String successNode, String value, String variable, BotValidationType type, JSONObject nextNodeFromExternal, String keyword) {
		
		this.condition = condition;
		this.successNode = successNode;
		this.value = value;
		this.variable = variable;
		this.nextNodeFromExternal = nextNodeFromExternal;
		this.type = type;
		this.keyword = keyword;
		
	}
	
	
	
	public Condition getCondition() {
		return condition;
	}
	
	public String getKeyword() {
		return keyword;
	}

	public JSONObject getNextNodeFromExternal() {
		return nextNodeFromExternal;
	}
	public String getSuccessNode() {
		return successNode;
	}
	public BotValidationType getType() {
		return type;
	}
	public String getValue() {
		return value;
	}

	public String getVariable() {
		return variable;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
	public void setNextNodeFromExternal(JSONObject nextNodeFromExternal) {
		this.nextNodeFromExternal = nextNodeFromExternal;
	}
	public void setSuccessNode(String successNode) {
		this.successNode = successNode;
	}
	public void setType(BotValidationType type) {
		this.type = type;
	}
	public void setValue(String value) {
		this.value = value;
	}
	
	public void setVariable(String variable) {
		this.variable = variable;
	}
	
	/**
	 * A null condition, type or variable leaves its key out, because org.json's put removes a key
	 * given a null value. The condition and type go out through their toString.
	 */
	public JSONObject toJSON() {
		return new JSONObject()
				.put("condition", (condition != null)?condition.toString():null)
				.put("success", successNode)
				.put("value", value)
				.put("type", (type != null)?type.toString():null)
				.put("nextNode", nextNodeFromExternal)
				.put("keyword", keyword)
				.put("variable", variable);
	}
	
	
	
	
}
