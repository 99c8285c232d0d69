/*
 * Turns a user's text into a JSON reply, given memory, state and an nlp string.
 */
package com.norvatia.ziabb;

import com.norvatia.ziabb.utils.BotException;

import org.json.JSONObject;

public interface BotNLPHandler {
    JSONObject reply(BotMemory bm, BotState bs, String userid, String nlp, String string) throws BotException;
}
