/*
 * Holds one bot's graph: the nodes keyed by id, a map from each node id to the ids that may follow
 * it, and the id where the flow begins. Nodes and edges are added separately and are not checked
 * against each other, so an edge may name an id with no node. The getters hand out the live maps
 * themselves, so a caller that changes a returned map changes the flow.
 */
package com.norvatia.ziabb;

import com.norvatia.ziabb.bot.BotNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BotFlow {
    private String botId;
    private String botName;
    private Map<String, BotNode> botNodes;
    /**
     * Created here, while botNodes is created in the constructor; setNextNodes and setNodes both
     * replace this same map.
     */
    private Map<String, List<String>> nextNodes = new HashMap<>();
    private String startNode;

    public BotFlow(String botId, String botName, String startNodeId){
        botNodes = new HashMap<>();
        this.botId = botId;
        this.botName = botName;
        startNode = startNodeId;
    }

    public void addNextNode (String id, String nextNodeId){
        // A fresh list for an unseen id is only kept because of the put below.
        List<String> nodesList = nextNodes.getOrDefault(id, new ArrayList<>());
        // Duplicates and insertion order are kept: adding ("a","b") twice leaves ["b","b"] under
        // "a".
        nodesList.add(nextNodeId);
        nextNodes.put(id, nodesList);
    }

    public void addNode (BotNode node){
        // Keyed by the node's own id, so a second node with the same id replaces the first.
        botNodes.put(node.getId(), node);
    }
    
    public String getBotId() {
        return botId;
    }

   
    public String getBotName() {
        return botName;
    }

   
    public BotNode getBotNode(String id) {
        return botNodes.get(id);
    }

   
    public Map<String, BotNode> getBotNodes() {
        return botNodes;
    }

    public List<String> getNextNode(String id) {
        // An unknown id gets a new empty list that is not stored, so adding to it does not change
        // the flow.
        return nextNodes.getOrDefault(id, new ArrayList<>());
    }

   /**
    * Returns a map with the key as the source/current node Id and the value is a list of the destination nodes.
    * @return Map<String, List<String>> The key is the source node and the value is a list of the destination nodes.
    */
    public Map<String, List<String>> getNextNodes() {
        return nextNodes;
    }

    /**
     * Returns the edge map, the same object as getNextNodes, not the BotNode map.
     */
    public Map<String, List<String>>
    getNodes() {
        return nextNodes;
    }

    public String getStartNode() {
        return startNode;
    }

    
    public void setBotId(String botId) {
        this.botId = botId;
    }

    
    public void setBotName(String botName) {
        this.botName = botName;
    }

    
    public void setBotNodes(Map<String, BotNode> botNodes) {
        this.botNodes = botNodes;
    }

    public void setNextNodes(Map<String, List<String>> nextNodes) {
        this.nextNodes = nextNodes;
    }

    
    /**
     * Same effect as setNextNodes.
     */
    public void setNodes(Map<String, List<String>> nextNodes) {
        this.nextNodes = nextNodes;
    }

    
    public void setStartNode(String startNode) {
        this.startNode = startNode;
    }
}
