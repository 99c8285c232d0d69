/*
 * Maps a textual comparison name or symbol to a Condition constant, ignoring case.
 */
package com.norvatia.ziabb.builder.bot.iotypes;

public enum Condition {
    CONTAINS, COUNT, EQUALS, GREATER_THAN, GREATER_THAN_EQUALS, LESSER_THAN, LESSER_THAN_EQUALS,
    NOT_CONTAINS, NOT_EQUALS, PATTERN;

    /**
     * The input is lowercased first, so ">=" and "Greater Than Equals" both give
     * GREATER_THAN_EQUALS, while null and any unlisted text such as "greater than or equal" fall
     * back to EQUALS rather than failing.
     */
    public static Condition getType(String condition) {
        if (condition == null)
            return EQUALS;
        switch (condition.toLowerCase()) {
            case "equal":
            case "equals":
            case "=":
                return EQUALS;
            case "!=":
            case "not equal":
            case "not equals":
                return NOT_EQUALS;
            case "greater":
            case "greater than":
            case ">":
                return GREATER_THAN;
            case "lesser":
            case "lesser than":
            case "<":
                return LESSER_THAN;
            case ">=":
            case "greater than equals":
            case "greater than equal":
                return GREATER_THAN_EQUALS;
            case "<=":
            case "lesser than equals":
            case "lesser than equal":
                return LESSER_THAN_EQUALS;
            case "contains":
                return CONTAINS;
            case "not contains":
                return NOT_CONTAINS;
            case "count":
                return COUNT;
            case "pattern":
                return PATTERN;
            // A misspelled or new alias silently becomes EQUALS, so an added spelling takes effect
            // only once it has its own case above.
            default:
                return EQUALS;
        }
    }
}
