/*
 * Names the five kinds of action a slash command can trigger, and maps the short lowercase strings
 * from command JSON onto them.
 */
package com.norvatia.ziabb.builder.bot.iotypes;

public enum BotSlashCommandActionType {
	JAVA_SUBROUTINE,
	JAVACLASS_SUBROUTINE,
	JS_SUBROUTINE,
	SUB_BOT,
	TRANSFER_TO_HUMAN
	;
	

	/**
	 * Case-insensitive: "JS" gives JS_SUBROUTINE. Null and unknown strings fall back to
	 * JAVA_SUBROUTINE, the same default fromJSON uses when "type" is missing.
	 */
	public static BotSlashCommandActionType getType(String actionType) {
		if(actionType == null) return JAVA_SUBROUTINE;
		switch(actionType.toLowerCase()) {
		case "java":
			return JAVA_SUBROUTINE;
		case "javaclass":
			return JAVACLASS_SUBROUTINE;
		case "js":
			return JS_SUBROUTINE;
		case "bot":
			return SUB_BOT;
		case "human":
			return TRANSFER_TO_HUMAN;
		default:
			return JAVA_SUBROUTINE;
		}
	}	
	
}
