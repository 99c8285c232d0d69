/*
 * Parses a JSON array of chat-flow sections into BotSection objects and writes each one back out
 * as JSON. For each element, fromJSON reads the shared keys: options, title, condition, id,
 * variable and type. The resolved BotSectionType then picks at most one payload parser (text,
 * carousel, image, gif, input or video) and leaves the other payloads null. The whole source
 * element is also kept in the json field, and toJSON re-emits it under "other" next to the rebuilt
 * fields.
 */
package com.norvatia.ziabb.bot.section;

import com.norvatia.ziabb.builder.bot.iotypes.BotCarousel;
import com.norvatia.ziabb.builder.bot.iotypes.BotGif;
import com.norvatia.ziabb.builder.bot.iotypes.BotImage;
import com.norvatia.ziabb.builder.bot.iotypes.BotInput;
import com.norvatia.ziabb.builder.bot.iotypes.BotOption;
import com.norvatia.ziabb.builder.bot.iotypes.BotText;
import com.norvatia.ziabb.builder.bot.iotypes.BotVideo;
import com.norvatia.ziabb.builder.bot.iotypes.NodeCondition;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BotSection {

	/**
	 * Output order matches the input array, and botid is passed only to the condition parser. Each
	 * element must be a JSON object, or getJSONObject throws JSONException.
	 */
	public static List<BotSection> fromJSON(JSONArray sectionJSON, String botid){
		List<BotSection> botsections = new ArrayList<>();
		for(int i = 0; i < sectionJSON.length(); i++) {
			
			JSONObject json = sectionJSON.getJSONObject(i);
			
			// A missing "options" key becomes an empty array, so BotOption.fromJSON returns an
			// empty list rather than null, which the loop in toJSON depends on.
			JSONArray optionJSON = json.has("options")?json.getJSONArray("options"):new JSONArray();
			List<BotOption> bOption = BotOption.fromJSON(optionJSON);
			// The title is kept only when an options array is present:
			// {"title":"Pick","options":[]} gives "Pick", while {"title":"Pick"} alone gives "".
			String optionTitle = json.has("options") && json.has("title")?json.getString("title"):"";
			
			
			// A missing "condition" key is parsed as an empty array, not skipped.
			JSONArray conditionJSON = json.has("condition")?json.getJSONArray("condition"):new JSONArray();
			List<NodeCondition> bCondition = NodeCondition.fromJSON(conditionJSON, botid);
			
			String id = json.has("id")?json.getString("id"):"";
			String variable = json.has("variable")?json.getString("variable"):"";
			
			// getString throws JSONException when "type" is absent, but any unrecognized type
			// string falls back to TEXT inside getType.
			BotSectionType type = BotSectionType.getType(json.getString("type"));
			
			BotText bText = null;
			BotImage bImage = null;
			BotGif bGif = null;
			BotCarousel bCarousel = null;
			BotInput bInput = null;
			BotVideo bVideo = null;
			
			// Every payload parser receives the whole section object: image and gif unwrap a
			// nested "image" or "gif" object if one exists, and carousel reads the "carousel"
			// array. OPTIONS, SINGLE, MULTI and DYNAMIC match no case and leave all six payloads
			// null.
			switch(type) {
			case TEXT:
				bText = BotText.fromJSON(json);
				break;
			case CAROUSEL:
				bCarousel = BotCarousel.fromJSON(json);
				break;
			case IMAGE:
				bImage = BotImage.fromJSON(json);
				break;
			case GIF:
				bGif = BotGif.fromJSON(json);
				break;
			// All three input variants are parsed into the same BotInput shape; only the section
			// type tells them apart.
			case INPUT_NUMBER:
				bInput = BotInput.fromJSON(json);
				break;
			case INPUT_TEXT:
				bInput = BotInput.fromJSON(json);
				break;
			case INPUT_TEXTAREA:
				bInput = BotInput.fromJSON(json);
				break;
			case VIDEO:
				bVideo =  BotVideo.fromJSON(json);
				break;
			default:
				break;
			}
			
			// The raw element is stored unchanged as the last argument, so later edits to that
			// JSONObject are visible through getJson.
			BotSection section = new BotSection(bCarousel, bOption, bCondition, bGif, id, bImage, bInput, bText, type, variable, bVideo, optionTitle, json);
			botsections.add(section);
			
		}
		
		return botsections;
	}	
	
	// variables
	private BotCarousel carousel;
	private List<NodeCondition> condition;
	private BotGif gif;
	private String id;
	private BotImage image;
	private BotInput input;
	/**
	 * The complete source section object, re-emitted under "other" by toJSON, so the output nests
	 * the original input inside itself.
	 */
	private JSONObject json;
	private List<BotOption> option;
	/**
	 * Stays "" unless the source had both "options" and "title".
	 */
	private String optionTitle;
	private BotText text;
	private BotSectionType type;
	private String variable;
	private BotVideo video;
	
	/**
	 * Assigns every argument directly; nothing is validated, and condition and option must be
	 * non-null before toJSON is called.
	 */
	public BotSection(BotCarousel carousel, List<BotOption> option, List<NodeCondition> condition, BotGif gif, 
			String id, BotImage image, BotInput input, BotText text, BotSectionType type, String variable,
			BotVideo video, String optionTitle, JSONObject json) {
		this.carousel = carousel;
		this.option = option;
		this.condition = condition;
		this.gif = gif;
		this.id = id;
		this.image = image;
		this.input = input;
		this.text = text;
		this.type = type;
		this.variable = variable;
		this.video = video;
		this.optionTitle = optionTitle;
		this.json = json;
	}

	public BotCarousel getCarousel() {
		return carousel;
	}

	public List<NodeCondition> getCondition() {
		return condition;
	}

	public BotGif getGif() {
		return gif;
	}

	public String getId() {
		return id;
	}

	public BotImage getImage() {
		return image;
	}

	public BotInput getInput() {
		return input;
	}

	public JSONObject getJson() {
		return json;
	}

	public List<BotOption> getOption() {
		return option;
	}

	public String getOptionTitle() {
		return optionTitle;
	}

	public BotText getText() {
		return text;
	}

	public BotSectionType getType() {
		return type;
	}

	public String getVariable() {
		return variable;
	}

	public BotVideo getVideo() {
		return video;
	}

	public void setCarousel(BotCarousel carousel) {
		this.carousel = carousel;
	}

	public void setCondition(List<NodeCondition> condition) {
		this.condition = condition;
	}

	public void setGif(BotGif gif) {
		this.gif = gif;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setImage(BotImage image) {
		this.image = image;
	}

	public void setInput(BotInput input) {
		this.input = input;
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}

	public void setOption(List<BotOption> option) {
		this.option = option;
	}

	public void setOptionTitle(String optionTitle) {
		this.optionTitle = optionTitle;
	}

	public void setText(BotText text) {
		this.text = text;
	}

	public void setType(BotSectionType type) {
		this.type = type;
	}

	public void setVariable(String variable) {
		this.variable = variable;
	}

	public void setVideo(BotVideo video) {
		this.video = video;
	}

	/**
	 * Null payloads and null strings drop out, because org.json's put with a null value removes
	 * the key. The carousel goes out as a bare array under "carousel", which BotCarousel.fromJSON
	 * reads back. Text contributes only the value under "text" in BotText's JSON, not the whole
	 * object, and type is written as the enum constant name.
	 */
	public JSONObject toJSON() {
		JSONArray conds = new JSONArray();
		for(NodeCondition botCondition:condition) {
			conds.put(botCondition.toJSON());
		}
		
		JSONArray options = new JSONArray();
		for(BotOption botOption:option) {
			options.put(botOption.toJSON());
		}
		
		return new JSONObject()
				.put("carousel", carousel!=null?carousel.toJSON():null)
				.put("condition", conds)
				.put("gif", gif!=null?gif.toJSON():null)
				.put("id", id)
				.put("image", image!=null?image.toJSON():null)
				.put("input", input!=null?input.toJSON():null)
				.put("options", options)
				.put("title", optionTitle)
				.put("text", text!=null?text.toJSON().get("text"):null)
				.put("type", type!=null?type.toString():null)
				.put("variable", variable)
				.put("video", video!=null?video.toJSON():null)
				.put("other", json);
	}
	
	
}
