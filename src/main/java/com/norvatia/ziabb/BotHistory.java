/*
 * Tracks, for each user id, the ordered node ids that user has visited and how many times in a row
 * the latest node was entered again, for comparison with a retry limit. addToHistory appends only
 * when the node differs from the last one recorded; entering the same node again raises the
 * counter instead, and moving on to a new node removes it. checkRetryAttempts compares that
 * counter with maxRetry, and clear drops both records for one user.
 */
package com.norvatia.ziabb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BotHistory {
    private Map<String, List<String>> history;
    private int maxRetry;
    private Map<String, Integer> retryAttempt;

    public BotHistory(int maxRetry){
        this.maxRetry = maxRetry;
        setHistory(new HashMap<>());
        setRetryAttempt(new HashMap<>());
    }

    public void addToHistory(String userid, String nodeid){
        // Only a change of node is recorded, so the list never holds the same id twice in a row.
        if (!getPrevious(userid).equals(nodeid)){
            List<String> hist = history.getOrDefault(userid, new ArrayList<>());
            hist.add(nodeid);
            resetRetryCounter(userid);
            history.put(userid, hist);
        }
        else {
            // With maxRetry 3: the first repeat stores 2, the second stores 3, and
            // checkRetryAttempts then returns true.
            incrementRetry(userid);
        }
    }

    public boolean checkRetryAttempts(String userid){
        // A user with no stored count counts as 1, so a maxRetry of 1 or less gives true before
        // any repeat.
        return retryAttempt.getOrDefault(userid, 1) >= maxRetry;
    }

    public void clear(String userid){
        history.remove(userid);
        retryAttempt.remove(userid);
    }

    public Map<String, List<String>> getHistory() {
        return history;
    }

    public int getMaxRetry() {
        return maxRetry;
    }

    /**
     * Returns the last id, or the empty string when the history is empty.
     */
    public String getPrevious(String userid) {
        List<String> hist = history.getOrDefault(userid, new ArrayList<>());
        if (!hist.isEmpty()){
            return hist.get(hist.size() - 1);
        }
        return "";
    }

    public Map<String, Integer> getRetryAttempt() {
        return retryAttempt;
    }

    private void incrementRetry(String userid){
        // The count starts from 1, matching the default in checkRetryAttempts.
        int count = retryAttempt.getOrDefault(userid, 1);
        count += 1;
        retryAttempt.put(userid, count);
    }

    public void resetRetryCounter(String userid){
        // Removing the entry, rather than storing 0, makes the count fall back to 1.
        retryAttempt.remove(userid);
    }

    public void setHistory(Map<String, List<String>> history) {
        this.history = history;
    }

    
    public void setMaxRetry(int maxRetry) {
        this.maxRetry = maxRetry;
    }

    public void setRetryAttempt(Map<String, Integer> retryAttempt) {
        this.retryAttempt = retryAttempt;
    }
}
