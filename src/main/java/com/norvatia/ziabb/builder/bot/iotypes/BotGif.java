/*
 * Maps an animated-image payload (URL, caption, title and extra "other" data) between JSON and a
 * plain object, with the same structure and keys as BotImage.
 */
package com.norvatia.ziabb.builder.bot.iotypes;

import org.json.JSONObject;

public class BotGif {

	/**
	 * Accepts either the enclosing section object, with its data nested under "gif", or the gif
	 * object itself. Reassigning the parameter makes every later read come from the nested object.
	 * Missing keys become "" and a missing "other" becomes an empty object.
	 */
	public static BotGif fromJSON(JSONObject json) {
		if(json.has("gif")) {
			json = json.getJSONObject("gif");
		}
		
		String imageURL = json.has("imgURL")?json.getString("imgURL"):"";
		
		String caption = json.has("caption")?json.getString("caption"):"";
		
		String title = json.has("title")?json.getString("title"):"";
		
		JSONObject jsonObject = json.has("other")?json.getJSONObject("other"):new JSONObject();
		
		return new BotGif(caption, imageURL, title, jsonObject);
	}
	
	private String caption;
	private String imageURL;
	private JSONObject json;
	private String title;

	public BotGif(String caption, String imageURL, String title,  JSONObject json) {
		this.caption = caption;
		this.imageURL = imageURL;
		this.title = title;
		this.json = json;
	}

	public String getCaption() {
		return caption;
	}

	public String getImageURL() {
		return imageURL;
	}

	public JSONObject getJson() {
		return json;
	}

	public String getTitle() {
		return title;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * Writes the same key names fromJSON reads, so the output parses back directly. Inside a
	 * section it sits under "gif" and is unwrapped again on reading.
	 */
	public JSONObject toJSON() {
		return new JSONObject().put("caption", caption).put("imgURL", imageURL).put("title", title).put("other", json);
	}
}
