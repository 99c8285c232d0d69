package com.norvatia.ziabb.utils;

/**
 * Checked exception thrown by the bot and by a caller's subroutines, NLP handlers and dynamic
 * options.
 */
public class BotException extends Exception {

    /**
     * Message only; no constructor here takes a cause.
     */
    public BotException(String message) {
        super(message);
    }
}
