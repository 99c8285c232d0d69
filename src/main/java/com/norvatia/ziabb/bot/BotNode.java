/*
 * Describes one step of a bot flow: its id, name and type, the sections it shows, validations,
 * next and fallback node ids, a timeout, an end flag and free-form nodeInfo. fromJSON builds these
 * from a JSON array, passing id, nextNode and fallback each through Utils.getBotNodeId with the
 * bot id, so all three are in the same derived form. BotBuilder reads nextNode and the
 * validations' success nodes to add flow edges. toJSON writes most fields back but leaves out
 * fallback and nodeInfo.
 */
package com.norvatia.ziabb.bot;

import com.norvatia.ziabb.bot.section.BotSection;
import com.norvatia.ziabb.builder.bot.iotypes.BotValidation;
import com.norvatia.ziabb.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class BotNode {
    private boolean endNode;
    private String fallBackNode;
    private String id;
    private String name;
    private String nextNode;
    private JSONObject nodeInfo;
    private BotNodeType nodeType;
    private List<BotSection> sections;
    private long timeout;
    private List<BotValidation> validations;
    
    public static List<BotNode> fromJSON(JSONArray jsonArray, String botid){
        List<BotNode> botnodes = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            // Every element must be an object with an "id" string, or getJSONObject or getString
            // throws JSONException; a missing name becomes a random UUID.
            JSONObject json = jsonArray.getJSONObject(i);

            String name = json.has("name") ? json.getString("name") : UUID.randomUUID().toString();
            String id =  Utils.getBotNodeId(botid, json.getString("id"));
            // A missing type stays null, which getType turns into SIMPLE.
            String nodeType = json.has("type") ? json.getString("type") : null;
            String nextNode = json.has("nextNode") ?  Utils.getBotNodeId(botid, json.getString("nextNode")) : null;
            String fallback = json.has("fallback") ? Utils.getBotNodeId(botid, json.getString("fallback")) : null;
            
            JSONObject jsonObject = json.has("nodeInfo") ? json.getJSONObject("nodeInfo") : new JSONObject();
            
            BotNodeType type = BotNodeType.getType(nodeType);

            JSONArray conditionJSON = json.has("condition") ? json.getJSONArray("condition") : new JSONArray();
            JSONArray sectionJSON = json.has("sections") ? json.getJSONArray("sections") : new JSONArray();
            
            // A node-level condition is copied into each section that has none of its own; with
            // condition [c] and sections [{text}, {condition:[d]}], the first gets [c] and the
            // second keeps [d].
            if (conditionJSON.length() > 0){
                JSONArray newSection = new JSONArray();
                for (int j = 0; j < sectionJSON.length(); j++) {
                    JSONObject sectionItem = sectionJSON.getJSONObject(j);
                    if (!sectionItem.has("condition")){
                        // This changes the input section objects in place, and every section given
                        // the condition shares the same array object.
                        sectionItem.put("condition", conditionJSON);
                    }
                    newSection.put(sectionItem);
                }
                sectionJSON = newSection;
            }
            List<BotSection> section = BotSection.fromJSON(sectionJSON, botid);
            // Timeout defaults to 0 and endNode to false when absent.
            long timeout = json.has("timeout") ? json.getLong("timeout") : 0 ;
            
            JSONArray validationJSON = json.has("validations") ? json.getJSONArray("validations") : new JSONArray();
            List<BotValidation> validation = BotValidation.fromJSON(validationJSON, botid);
            boolean endNode = json.has("endNode") ? json.getBoolean("endNode") : false;
            // Argument order differs from field order: validations first, then fallback and
            // nodeInfo last.
            botnodes.add(new BotNode(validation, endNode, id, name, nextNode, type, section, timeout, fallback, jsonObject));
        }
        
        return botnodes;
    }

    public BotNode (List<BotValidation> validations, boolean endNode, String id, String name, String nextNode, BotNodeType nodeType, List<BotSection> sections, long timeout, String fallBackNode, JSONObject nodeInfo){
        this.validations = validations;
        this.endNode = endNode;
        this.fallBackNode = fallBackNode;
        this.id = id;
        this.name = name;
        this.nextNode = nextNode;
        this.nodeType = nodeType;
        this.nodeInfo = nodeInfo;
        this.sections = sections;
        this.timeout = timeout;
    }

    public String getFallBackNode() {
        return fallBackNode;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

   
    public String getNextNode() {
        return nextNode;
    }
    public JSONObject getNodeInfo() {
        return nodeInfo;
    }

    public BotNodeType getNodeType() {
        return nodeType;
    }

    public List<BotSection> getSections() {
        return sections;
    }

    public long getTimeout() {
        return timeout;
    }

    public List<BotValidation> getValidations() {
        return validations;
    }

    public boolean hasDirectNextNode(){
        // Same test BotBuilder uses to choose between a direct edge and validation edges.
        if (nextNode != null){
            return true;
        }
        return false;
    }

    public boolean isEndNode() {
        return endNode;
    }

    public boolean needsUserInput(){
        // True as soon as any section has an option that is not empty or a non-null input; a node
        // with no sections gives false.
        for (BotSection botSection : sections) {
            if (!(botSection.getOption().isEmpty() && botSection.getInput() == null)){
                return true;
            }
        }
        return false;
    }

    public void setEndNode(boolean endNode) {
        this.endNode = endNode;
    }

    public void setFallBackNode(String fallBackNode) {
        this.fallBackNode = fallBackNode;
    }

    
    public void setId(String id) {
        this.id = id;
    }

    
    public void setName(String name) {
        this.name = name;
    }

    public void setNextNode(String nextNode) {
        this.nextNode = nextNode;
    }

   
    public void setNodeInfo(JSONObject nodeInfo) {
        this.nodeInfo = nodeInfo;
    }

    public void setNodeType(BotNodeType nodeType) {
        this.nodeType = nodeType;
    }

   
    public void setSections(List<BotSection> sections) {
        this.sections = sections;
    }

   
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setValidations(List<BotValidation> validations) {
        this.validations = validations;
    }

    /**
     * org.json's put drops the key when the value is null, so a null nextNode or nodeType leaves
     * that key out of the result.
     */
    public JSONObject toJSON(){
        JSONArray valids = new JSONArray();
        
        for (BotValidation botValidation : validations) {
            valids.put(botValidation.toJSON());
        }

        JSONArray section = new JSONArray();

        for (BotSection botSection : sections) {
            section.put(botSection.toJSON());
        }
                
        return new JSONObject()
            .put("validations", valids)
            .put("endNode", endNode)
            .put("id", id)
            .put("name", name)
            .put("nextNode", nextNode)
            .put("type", nodeType != null ? nodeType.toString() : null)
            .put("sections", section)
            .put("timeout", timeout);
    }



}
