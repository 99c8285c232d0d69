/*
 * Declares callbacks that, given a user id, memory, state and tag, supply option sections as JSON,
 * whether several options may be chosen, and a title, each able to throw BotException.
 */
package com.norvatia.ziabb.builder.bot.iotypes;

import com.norvatia.ziabb.BotMemory;
import com.norvatia.ziabb.BotState;
import com.norvatia.ziabb.utils.BotException;

import org.json.JSONObject;

public interface DynamicBotOptions {
    JSONObject getDynamicSections(String userId, BotMemory memory, BotState state,
                                  String tag) throws BotException;

    boolean isMultiselect(String userId, BotMemory memory, BotState state, String tag) throws BotException;

    String getTitle(String userId, BotMemory memory, BotState state, String tag) throws BotException;
}
