package com.norvatia.ziabb;

/**
 * Loads named code from lines, then calls it by name with string arguments.
 */
public interface ObjectHandler {
    String call(BotMemory bm, BotState bs, String name, String userid, String[] args);
    void load(BotMemory bm, BotState bs, String name, String[] code);
}
