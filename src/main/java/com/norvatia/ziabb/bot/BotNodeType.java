package com.norvatia.ziabb.bot;

public enum BotNodeType {
    API, HAND_TO_HUMAN, OPTIONS, SIMPLE, USER_INPUT;

    /**
     * Matching ignores case; null and unknown strings give SIMPLE, both "input" and "user_input"
     * give USER_INPUT, and both "handover" and "hand_to_human" give HAND_TO_HUMAN.
     */
    public static BotNodeType getType(String nodeType) {
        
        if (nodeType == null){
            return SIMPLE;
        }
        
        switch (nodeType.toLowerCase()) {
        case "api":
            return API;
        case "handover":
        case "hand_to_human":
            return HAND_TO_HUMAN;
        case "options":
            return OPTIONS;
        case "simple":
            return SIMPLE;
        case "input":
            return USER_INPUT;
        case "user_input":
            return USER_INPUT;
        default:
            return SIMPLE;
        }
    }
}
