/*
 * Turns a JSON array of selectable choices into BotOption objects (id, label text and extra
 * "other" data) and writes each one back with the same keys.
 */
package com.norvatia.ziabb.builder.bot.iotypes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BotOption {

	/**
	 * Keeps the array order and returns an empty list for an empty array. Each element must be a
	 * JSON object, or getJSONObject throws JSONException.
	 */
	public static List<BotOption> fromJSON(JSONArray optionJSON){
		
		List<BotOption> options = new ArrayList<>();
		for(int i = 0; i < optionJSON.length(); i++) {
			JSONObject option = optionJSON.getJSONObject(i);
			// Missing id or text becomes "" and a missing "other" becomes an empty object, so no
			// field of a parsed option is null.
			String id = option.has("id")?option.getString("id"):"";
			String text = option.has("text")?option.getString("text"):"";
			JSONObject jsonObject = option.has("other")?option.getJSONObject("other"):new JSONObject();
			BotOption bo = new BotOption(id, text, jsonObject);
			options.add(bo);
		}
		
		return options;
		
	}
	
	private String id;
	private JSONObject json;
	
	private String text;
	
	public BotOption(String id, String text, JSONObject json) {
		this.id = id;
		this.text = text;
		this.json = json;
	}
	
	public String getId() {
		return id;
	}
	public JSONObject getJson() {
		return json;
	}
	public String getText() {
		return text;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setJson(JSONObject json) {
		this.json = json;
	}
	public void setText(String text) {
		this.text = text;
	}
	/**
	 * Uses the same three keys fromJSON reads, so output re-parses without loss.
	 */
	public JSONObject toJSON() {
		return new JSONObject().put("id", id).put("text", text).put("other", json);
	}
	
	
	
}
