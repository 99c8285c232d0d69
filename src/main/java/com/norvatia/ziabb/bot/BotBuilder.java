/*
 * Turns a bot's JSON description into a Bot. fromJSON reads a single bot object, while
 * fromJSONList starts from one entry of a map and merges js and nodes from all the others into it.
 * build then makes a new history with the retry limit, a flow with edges taken from each node's
 * next node or validations, a meta record and a JS handler with each js entry loaded, and hands
 * them to a new Bot together with the slash commands. toJSON writes back only the nodes, id, name
 * and start node.
 */
package com.norvatia.ziabb.bot;

import com.norvatia.ziabb.Bot;
import com.norvatia.ziabb.BotFlow;
import com.norvatia.ziabb.BotHistory;
import com.norvatia.ziabb.BotJSHandler;
import com.norvatia.ziabb.BotMemory;
import com.norvatia.ziabb.BotMeta;
import com.norvatia.ziabb.BotState;
import com.norvatia.ziabb.builder.bot.iotypes.BotSlashCommand;
import com.norvatia.ziabb.builder.bot.iotypes.BotValidation;
import com.norvatia.ziabb.utils.Utils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BotBuilder
 * @see {@link Bot}
 */
public class BotBuilder {
    private String botId;
    private String botName;
    private List<BotNode> botNodes;
    private JSONObject jsSubroutine;
    private int retryAttempts;
    private JSONArray slash;
    private String startNodeId;
    private JSONArray subBots;


    public static BotBuilder fromJSON(JSONObject json){
        // A missing botName or botId becomes a random UUID, so parsing the same JSON twice without
        // an id gives two different bot ids and node ids derived from them.
        String name = json.has("botName") ? json.getString("botName") : UUID.randomUUID().toString();
        String id = json.has("botId") ? json.getString("botId") : UUID.randomUUID().toString();
        // Retry limit defaults to 3 and is passed to BotHistory as maxRetry.
        int retry = json.has("retry") ? json.getInt("retry") : 3;
        JSONObject jssubroutines = json.has("js") ? json.getJSONObject("js") : new JSONObject();
        // The start node id is kept as written, without going through Utils.getBotNodeId as node
        // ids do.
        String startNode = json.has("startNode") ? json.getString("startNode") : "";
        JSONArray nodes = json.has("nodes") ? json.getJSONArray("nodes") : new JSONArray();
        List<BotNode> botNodes = BotNode.fromJSON(nodes, id);
        JSONArray subBots = json.has("subBots") ? json.getJSONArray("subBots") : new JSONArray();
        JSONArray slash = json.has("slash") ? json.getJSONArray("slash") : new JSONArray();
        return new BotBuilder(botNodes , id, name, retry, startNode, jssubroutines, subBots, slash);
    }
    /**
     * Uses the entry under starter for name, id, retry, start node and slash commands, then merges
     * js from every entry, the starter included, and the nodes of every other entry.
     */
    public static BotBuilder fromJSONList(Map<String, JSONObject> map, String starter){

        // If starter is not a key of the map, json is null and the next line throws
        // NullPointerException.
        JSONObject json = map.get(starter);
        
        String name = json.has("botName") ? json.getString("botName") : UUID.randomUUID().toString();
        String id = json.has("botId") ? json.getString("botId") : UUID.randomUUID().toString();
        int retry = json.has("retry") ? json.getInt("retry") : 3;
        // getJSONObject returns the nested object itself, so the merge below writes into the
        // starter entry's own js object.
        JSONObject jssubroutines = json.has("js") ? json.getJSONObject("js") : new JSONObject();
        String startNode = json.has("startNode") ? json.getString("startNode") : "";
        JSONArray nodes = json.has("nodes") ? json.getJSONArray("nodes") : new JSONArray();
        List<BotNode> botNodes = BotNode.fromJSON(nodes, id);
        JSONArray subBots = json.has("subBots") ? json.getJSONArray("subBots") : new JSONArray();

        // Iteration follows the map's key order; when two entries define the same js key, the one
        // visited last wins.
        for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext();) {
            String key = iterator.next();
            JSONObject jsonK = map.get(key);

            // Every entry, the starter included, must have botId, because getString throws
            // JSONException when the key is missing.
            String sbotid = jsonK.getString("botId");
            
            JSONObject jsK = jsonK.has("js") ? jsonK.getJSONObject("js") : new JSONObject();

            for (Iterator<String> jsIterator = jsK.keys(); jsIterator.hasNext();) {
                String jskey = jsIterator.next();
                jssubroutines.put(jskey, jsK.getString(jskey));
            }
            JSONArray snodes = jsonK.has("nodes") ? jsonK.getJSONArray("nodes") : new JSONArray();
            // The starter's nodes were parsed above, so only the other entries' nodes are added.
            if (!key.equals(starter)) {
                // Each other entry's node ids, next nodes and fallbacks are derived from that
                // entry's own botId.
                botNodes.addAll(BotNode.fromJSON(snodes, sbotid));
            }

        }
        // Slash commands come only from the starter entry; those of other entries are not read.
        JSONArray slash = json.has("slash") ? json.getJSONArray("slash") : new JSONArray();
        return new BotBuilder(botNodes , id, name, retry, startNode, jssubroutines, subBots, slash);
    }

    /**
     * All arguments are stored as given, not copied, so later changes to these lists or JSON
     * objects reach the builder.
     */
    public BotBuilder(List<BotNode> botNodes, String projectId, String projectName, int retryAttempts, String startNodeId, JSONObject jsSubroutines, JSONArray subBots, JSONArray slash) {
        this.botNodes = botNodes;
        this.botId = projectId;
        this.subBots = subBots;
        this.retryAttempts = retryAttempts;
        this.botName = projectName;
        this.jsSubroutine = jsSubroutines;
        this.startNodeId = startNodeId;
        this.slash = slash;
    }

    /**
     * Each call builds a new history, flow, meta and JS handler, but the same BotNode objects are
     * put into every flow built.
     */
    public Bot build(BotMemory bm, BotState bs){
        BotHistory history = new BotHistory(retryAttempts);
        
        BotFlow flow = new BotFlow(botId, botName, startNodeId);

        BotMeta meta = new BotMeta(botId, botName, Utils.jsonToList(subBots));

        for (BotNode botNode : botNodes) {
            flow.addNode(botNode);
            // A node with a nextNode gets exactly one edge, to that id, and its validations add
            // none; example: nextNode null with validations succeeding to x and y gives edges [x,
            // y], and no validations gives no edge.
            String nextNode = botNode.getNextNode();
            String nodeId = botNode.getId();

            if (nextNode != null){
                flow.addNextNode(nodeId, nextNode);
            }
            else {
                List<BotValidation> validations = botNode.getValidations();
                for (BotValidation validation : validations) {
                    flow.addNextNode(nodeId, validation.getSuccessNode());
                }
            }
        }

        Bot bot = new Bot(meta, flow, bm, bs, history);
        // BotJSHandler.load logs and skips a script error, so one bad js entry does not stop the
        // build.
        BotJSHandler handler = getJSHandler(bm, bs);

        bot.setJsHandler(handler);
        
        List<BotSlashCommand> slashCommands = BotSlashCommand.fromJSON(slash);
        bot.setSlashCommands(slashCommands);

        return bot;
    }

    public String getBotId() {
        return botId;
    }

    public String getBotName() {
        return botName;
    }

    public List<BotNode> getBotNodes() {
        return botNodes;
    }


    /**
     * Each js key becomes a function name and its value the whole body, passed as a single line;
     * {"greet":"return 'hi';"} defines function greet(bm,bs, args) whose body converts args with
     * Java.from and then runs return 'hi'.
     */
    private BotJSHandler getJSHandler(BotMemory bm, BotState bs){
        BotJSHandler jshandler = new BotJSHandler();
        for (Iterator<String> it = jsSubroutine.keys(); it.hasNext();) {
            String key = it.next();
            String value = jsSubroutine.getString(key);
            jshandler.load(bm, bs, key, new String[] {value});
        }
        return jshandler;
    }

    public JSONObject getJsSubroutine() {
        return jsSubroutine;
    }

    public int getRetryAttempts() {
        return retryAttempts;
    }

    public JSONArray getSlash() {
        return slash;
    }

    public String getStartNodeId() {
        return startNodeId;
    }

    public void setBotId(String botId) {
        this.botId = botId;
    }

    public void setBotName(String botName) {
        this.botName = botName;
    }

    public void setBotnodes(List<BotNode> botNodes) {
        this.botNodes = botNodes;
    }

    public void setJsSubroutine(JSONObject jsSubroutine) {
        this.jsSubroutine = jsSubroutine;
    }

    public void setRetryAttempts(int retryAttempts) {
        this.retryAttempts = retryAttempts;
    }

    public void setSlash(JSONArray slash) {
        this.slash = slash;
    }

    public void setStartNodeId(String startNodeId) {
        this.startNodeId = startNodeId;
    }
    /**
     * Id and name are written under projectId and projectName, not the botId and botName keys
     * fromJSON reads, and retry, js, subBots and slash are not written.
     */
    public JSONObject toJSON(){
        JSONArray nodes = new JSONArray();

        for (BotNode node : botNodes) {
            nodes.put(node.toJSON());
        }

        return new JSONObject()
            .put("nodes", nodes)
            .put("projectId", botId)
            .put("projectName", botName)
            .put("startNode", startNodeId);
    }

    
}
