/*
 * Maps an image payload (URL, caption, title and extra "other" data) between JSON and a plain
 * object; it serves both single-image sections and each carousel slide.
 */
package com.norvatia.ziabb.builder.bot.iotypes;

import org.json.JSONObject;

public class BotImage {

	/**
	 * Takes either a section holding an "image" object or a bare image object, as carousel
	 * elements are. After the optional unwrap, a missing key becomes "", and a missing "other"
	 * becomes an empty object.
	 */
	public static BotImage fromJSON(JSONObject json) {
		
		if(json.has("image")) {
			json = json.getJSONObject("image");
		}
		
		String imageURL = json.has("imgURL")?json.getString("imgURL"):"";
		
		String caption = json.has("caption")?json.getString("caption"):"";
		
		String title = json.has("title")?json.getString("title"):"";
		
		JSONObject jsonObject = json.has("other")?json.getJSONObject("other"):new JSONObject();
		
		return new BotImage(caption, imageURL, title, jsonObject);
	}
	
	private String caption;
	private String imageURL;
	private JSONObject json;
	private String title;

	public BotImage(String caption, String imageURL, String title,  JSONObject json) {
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
	 * The key names match fromJSON, so a carousel slide written here re-parses unchanged.
	 */
	public JSONObject toJSON() {
		return new JSONObject().put("caption", caption).put("imgURL", imageURL).put("title", title).put("other", json);
	}
	
}
