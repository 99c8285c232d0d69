/*
 * Maps the prompt of a text, number or textarea input between JSON and an object holding id, next
 * node, prompt text and extra "other" data.
 */
package com.norvatia.ziabb.builder.bot.iotypes;

import org.json.JSONObject;

public class BotInput {

	/**
	 * Reads top-level keys of the object it is given; BotSection passes the whole section, so id
	 * and text are the section's own "id" and "text". Missing strings become "".
	 */
	public static BotInput fromJSON(JSONObject json) {
		String id = json.has("id")?json.getString("id"):"";
		String nextNode = json.has("nextNode")?json.getString("nextNode"):"";
		String text = json.has("text")?json.getString("text"):"";
		JSONObject jsonObject = json.has("other")?json.getJSONObject("other"):new JSONObject();
		return new BotInput(id, nextNode, text, jsonObject);
	}
	private String id;
	private JSONObject json;
	private String nextNode;
	private String text;
	
	/**
	 * The parameter named other is what ends up in the json field.
	 */
	public BotInput(String id, String nextNode, String text, JSONObject other) {
		this.id = id;
		this.nextNode = nextNode;
		this.text = text;
		this.json = other;
	}
	
	public String getId() {
		return id;
	}
	public JSONObject getJson() {
		return json;
	}
	public String getNextNode() {
		return nextNode;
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
	public void setNextNode(String nextNode) {
		this.nextNode = nextNode;
	}
	public void setText(String text) {
		this.text = text;
	}
	/**
	 * The extra data goes out under "other", the same key fromJSON reads.
	 */
	public JSONObject toJSON() {
		return new JSONObject().put("id", id).put("nextNode", nextNode).put("text", text).put("other", this.json);
	}
	
	
}
