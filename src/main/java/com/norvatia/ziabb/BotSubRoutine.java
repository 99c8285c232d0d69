package com.norvatia.ziabb;

import com.norvatia.ziabb.utils.BotException;

import org.json.JSONObject;

/**
 * Three callbacks that return JSON and may throw BotException: a reply to text with a keyword, a
 * slash command with argument and forward target, and a node validator given fallback and
 * next-node ids.
 */
public interface BotSubRoutine {
    JSONObject reply(BotMemory bm, BotState bs, String userid, String text, String keyword) throws BotException;
    JSONObject slashCommand(BotMemory bm, BotState bs, String userid, String argument, String command, String forward) throws BotException;
    JSONObject nodeValidator(BotMemory bm, BotState bs, String userid, String nodeName, String nodeId, String nodeFallback, String fallback, String nextNode) throws BotException;
}
