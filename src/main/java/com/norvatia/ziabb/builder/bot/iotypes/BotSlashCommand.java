/*
 * Parses slash-command definitions from a JSON array, applying a default to each missing key, and
 * returns them sorted so that longer names come first. Each command records its action type and
 * value, argument count, descriptive texts, id and a forward string. toJSON writes a command back,
 * but under some key names that differ from those fromJSON reads.
 */
package com.norvatia.ziabb.builder.bot.iotypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BotSlashCommand implements Comparable<Object> {
	
	/**
	 * The defaults are: type JAVA_SUBROUTINE, argsCount 1 and every string "". getInt throws if
	 * "argsCount" is not numeric. Collections.sort is stable, so names of equal length keep their
	 * input order: "help", "h", "helpme", "stop" sort to "helpme", "help", "stop", "h".
	 */
	public static List<BotSlashCommand> fromJSON(JSONArray array){
		List<BotSlashCommand> list = new ArrayList<>();
		for(int i = 0; i  < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			String id = json.has("id")?json.getString("id"):"";
			String actionValue = json.has("value")?json.getString("value"):"";
			BotSlashCommandActionType type = json.has("type")?BotSlashCommandActionType.getType(json.getString("type")):BotSlashCommandActionType.JAVA_SUBROUTINE;
			String name = json.has("name")?json.getString("name"):"";
			String desc = json.has("description")?json.getString("description"):"";
			String help = json.has("help")?json.getString("help"):"";
			String forward = json.has("forward")?json.getString("forward"):"";
			int args = json.has("argsCount")?json.getInt("argsCount"):1;
			BotSlashCommand command = new BotSlashCommand(actionValue, type, args, name, desc, help, id, forward);
			list.add(command);
		}
		Collections.sort(list);
		return list;
	}
	
	private BotSlashCommandActionType actionType;
	private String actionValue;
	private int argsCount;
	private String description;
	private String forward;
	private String helpText;
	private String id;
	private String name;

	public BotSlashCommand(String actionValue, BotSlashCommandActionType type, int argsCount, String name,
			String description, String helpText, String id, String forward) {
		super();
		this.actionValue = actionValue;
		this.actionType = type;
		this.argsCount = argsCount;
		this.name = name;
		this.description = description;
		this.helpText = helpText;
		this.id = id;
		setForward(forward);
	}
	
	// longer command names sort first
	@Override
	public int compareTo(Object arg) {
		// Casting throws ClassCastException for anything other than a BotSlashCommand. A null name
		// on either side throws NullPointerException. The difference of two non-negative lengths
		// cannot overflow an int.
		int length = ((BotSlashCommand) arg).getName().length();
		return length-this.getName().length();
	}

	public BotSlashCommandActionType getActionType() {
		return actionType;
	}

	public String getActionValue() {
		return actionValue;
	}

	public int getArgsCount() {
		return argsCount;
	}

	public String getDescription() {
		return description;
	}

	public String getForward() {
		return forward;
	}
	
	public String getHelpText() {
		return helpText;
	}
	
	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public void setActionType(BotSlashCommandActionType actionType) {
		this.actionType = actionType;
	}
	public void setActionValue(String actionValue) {
		this.actionValue = actionValue;
	}
	public void setArgsCount(int argsCount) {
		this.argsCount = argsCount;
	}
	/**
	 * Changing a name after fromJSON has sorted the list does not reorder it; sort the list again
	 * if the order matters.
	 */
	public void setCommandName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setForward(String forward) {
		this.forward = forward;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * The action value goes out under "key" and the action type under "action" as its constant
	 * name (for example JAVA_SUBROUTINE), not under the "value" and "type" keys fromJSON reads. A
	 * null actionType throws here.
	 */
	public JSONObject toJSON() {
		return new JSONObject()
				.put("id", id)
				.put("name", name)
				.put("argsCount", argsCount)
				.put("help", helpText)
				.put("key", actionValue)
				.put("action", actionType.toString())
				.put("description", description)
				.put("forward", forward);
	}
	
}
