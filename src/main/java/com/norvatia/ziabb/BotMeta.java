/*
 * Stores a bot's id, its name and a list of sub-bot strings, which BotBuilder fills from the
 * subBots array. Every field has a getter and a setter, and the list is kept as passed, not
 * copied.
 */
package com.norvatia.ziabb;

import java.util.List;

public class BotMeta {
    private String botId;
    private String botName;
    private List<String> subbots;

    public BotMeta(String botId, String botName, List<String> subbots) {
        this.botId = botId;
        this.botName = botName;
        this.setSubbots(subbots);
    }

    public String getBotId() {
        return botId;
    }

    public String getBotName() {
        return botName;
    }

    
    public void setBotId(String botId) {
        this.botId = botId;
    }

    
    public void setBotName(String botName) {
        this.botName = botName;
    }

    public List<String> getSubbots() {
        return subbots;
    }

    public void setSubbots(List<String> subbots) {
        this.subbots = subbots;
    }
}
