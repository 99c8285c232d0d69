/*
 * Lists the ways a validation rule can check input, and maps the lowercase type strings in
 * validation JSON onto them.
 */
package com.norvatia.ziabb.builder.bot.iotypes;

public enum BotValidationType {
	
	JAVA,
	JS,
	NEXTNODE,
	NLP,
	REGEX,
	JAVACLASS,
	SIMPLE
	;
	

	/**
	 * Case-insensitive, so "RegEx" gives REGEX. Null and unknown strings give SIMPLE, matching the
	 * "simple" default in BotValidation.fromJSON.
	 */
	public static BotValidationType getType(String validationType) {
		if(validationType == null) return SIMPLE;
		switch(validationType.toLowerCase()) {
		case "nlp":
			return NLP;
		case "regex":
			return REGEX;
		case "java":
			return JAVA;
		case "javaclass":
			return JAVACLASS;
		case "js":
			return JS;
		case "simple":
			return SIMPLE;
		case "nextnode":
			return NEXTNODE;
		default:
			return SIMPLE;
		}
	}	
	
}
