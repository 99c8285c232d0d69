package com.norvatia.ziabb.builder.bot.iotypes;

import org.json.JSONObject;

public class BotText {

	/**
	 * Reads "text" from the section object itself; a missing text becomes "".
	 */
	public static BotText fromJSON(JSONObject json) {
		String text = json.has("text")?json.getString("text"):"";
		return new BotText(text);
	}
	private String text;
	
	public BotText(String text) {
		this.text = text;
	}
	
	/**
	 * The result holds only "text"; any other keys of the section read by fromJSON are not kept.
	 */
	public JSONObject toJSON() {
		return new JSONObject().put("text", text);
	}
	
}
