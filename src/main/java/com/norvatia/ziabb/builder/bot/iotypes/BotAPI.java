/*
 * Declares an empty class with no fields or methods.
 */
package com.norvatia.ziabb.builder.bot.iotypes;

public class BotAPI {

}
