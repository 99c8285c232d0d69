package com.norvatia.ziabb;

/**
 * Empty class that declares no fields or methods.
 */
public class User {
}
