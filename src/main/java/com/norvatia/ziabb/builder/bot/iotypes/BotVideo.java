/*
 * Holds a video's URL, caption, title and an extra JSON object, and converts it to and from JSON.
 * fromJSON accepts either the bare object or one wrapped under a "video" key. It fills absent
 * string fields with empty strings and an absent "other" with a new empty object. toJSON writes
 * the four values back under flat keys that fromJSON reads again.
 */
package com.norvatia.ziabb.builder.bot.iotypes;

import org.json.JSONObject;

public class BotVideo {

    private String caption, videoURL, title;
    private JSONObject json;

    public static BotVideo fromJSON(JSONObject json) {

        // Only one level of wrapping is removed; the inner object is then read with the same keys
        // as a bare one.
        if (json.has("video")) {
            json = json.getJSONObject("video");
        }

        String videoURL = json.has("videoURL") ? json.getString("videoURL") : "";
        String caption = json.has("caption") ? json.getString("caption") : "";
        String title = json.has("title") ? json.getString("title") : "";
        JSONObject jsonObject = json.has("other") ? json.getJSONObject("other") : new JSONObject();
        return new BotVideo(caption, videoURL, title, jsonObject);
    }

    public BotVideo(String caption, String videoURL, String title, JSONObject json) {
        this.caption = caption;
        this.videoURL = videoURL;
        this.title = title;
        this.json = json;
    }

    public String getCaption() {
        return caption;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getTitle() {
        return title;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

    /**
     * The extra object is written under "other", the key fromJSON reads it from, and no "video"
     * wrapper is added.
     */
    public JSONObject toJSON() {
        return new JSONObject().put("caption", caption).put("videoURL", videoURL)
                .put("title", title).put("other", json);
    }
}
