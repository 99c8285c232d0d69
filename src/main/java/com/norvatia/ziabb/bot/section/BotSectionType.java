/*
 * Lists the kinds of section a bot node can hold, and maps the lowercase type strings found in
 * section JSON onto those kinds.
 */
package com.norvatia.ziabb.bot.section;

public enum BotSectionType {
	CAROUSEL,
	DYNAMIC,
	GIF,
	IMAGE,
	INPUT_NUMBER,
	INPUT_TEXT,
	INPUT_TEXTAREA,
	MULTI,
	OPTIONS,
	SINGLE,
	TEXT,
	VIDEO,
	;
	
	/**
	 * Matching is case-insensitive, so "Number" gives INPUT_NUMBER. Null, "default" and any
	 * unknown string all give TEXT. Note that "input" maps to INPUT_TEXT, not to a constant named
	 * after it.
	 */
	public static BotSectionType getType(String sectionType) {
		if(sectionType == null) return TEXT;
		
		switch(sectionType.toLowerCase()) {
		case "text":
		case "default":
			return TEXT;
		case "image":
			return IMAGE;
		case "carousel":
			return CAROUSEL;
		case "gif":
			return GIF;
		case "input":
			return INPUT_TEXT;
		case "number":
			return INPUT_NUMBER;
		case "textarea":
			return INPUT_TEXTAREA;
		case "video":
			return VIDEO;
		case "options":
			return OPTIONS;
		case "single":
			return SINGLE;
		case "multi":
			return MULTI;
		case "dynamic":
			return DYNAMIC;
		default:
			return TEXT;
		}
	}
}
