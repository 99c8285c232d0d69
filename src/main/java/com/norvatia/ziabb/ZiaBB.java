package com.norvatia.ziabb;

/**
 * Pairs a Bot with a User in two private fields and declares no methods.
 */
public class ZiaBB {
    private Bot bot;
    private User user;
}
