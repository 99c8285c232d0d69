package com.norvatia.ziabb;

/**
 * Keeps one state string per user id, which can be cleared per user.
 */
public interface BotState {
    void clear(String userid);
    String getState(String userid);
    void setState(String userid, String state);
}
