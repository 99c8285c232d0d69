/*
 * Per-user key-value store of strings, read and written whole or one key at a time.
 */
package com.norvatia.ziabb;

import java.util.Map;

public interface BotMemory {
    void clear(String userid);
    Map<String, String> load(String userid);
    String load(String userid, String key);
    void save(String userid, Map<String, String> memory);
    void save(String userid, String key, String value);
}
