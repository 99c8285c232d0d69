package com.norvatia.ziabb;

import com.norvatia.ziabb.utils.BotException;

import org.json.JSONObject;

/**
 * External handlers for replies, slash commands and node validation, each returning JSON.
 */
public interface BotSubRoutine {
    JSONObject reply(BotMemory bm, BotState bs, String userid, String translator, String text) throws BotException;
    JSONObject slashCommand(BotMemory bm, BotState bs, String userid, String subroutineid, String command, String argument) throws BotException;
    JSONObject nodeValidator(BotMemory bm, BotState bs, String userid, String subroutineid, String validatorid, String validation, String node, String text) throws BotException;
}
