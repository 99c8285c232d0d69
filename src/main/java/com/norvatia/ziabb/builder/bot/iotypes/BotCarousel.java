/*
 * Holds an ordered list of BotImage slides, built from a section's "carousel" array and written
 * back out as a plain JSON array.
 */
package com.norvatia.ziabb.builder.bot.iotypes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BotCarousel {

	/**
	 * Each array element goes through BotImage.fromJSON, which also unwraps a nested "image"
	 * object. A section with no "carousel" key gives an empty carousel rather than null.
	 */
	public static BotCarousel fromJSON(JSONObject json) {
		
		List<BotImage> carousel = new ArrayList<>();
			JSONArray array = json.has("carousel")?json.getJSONArray("carousel"):new JSONArray();
			for(int i = 0; i < array.length(); i++) {
				JSONObject jsonObj = array.getJSONObject(i);
				carousel.add(BotImage.fromJSON(jsonObj));
			}
		
		return new BotCarousel(carousel);
	}
	private List<BotImage> carousel;
	
	public BotCarousel(List<BotImage> carousel) {
		this.carousel = carousel;
	}

	public List<BotImage> getCarousel() {
		return carousel;
	}

	public void setCarousel(List<BotImage> carousel) {
		this.carousel = carousel;
	}
	/**
	 * Returns an array, not an object, and throws if the list has been set to null.
	 */
	public JSONArray toJSON() {
		JSONArray array = new JSONArray();
		for(BotImage car:carousel) {
			array.put(car.toJSON());
		}
		return array;
	}
	
}
