/*
 * Runs a per-user chat conversation over a flow of bot nodes and returns JSON whose "messages"
 * array the client renders. answer reads the user's state id. When it is "0", answer runs start;
 * otherwise the input goes to a matching slash command or to the current node's validations. Each
 * path picks a next node, stores it as the user's state and builds output with getMessageFromNode,
 * which records history, then getAllMessagesToSend, which runs on through nodes needing no input.
 * Handlers are reflected Java classes, registered BotSubRoutine objects or scripts, and the
 * "forward", "text", "list", "key" or "allow" keys in their results steer the flow.
 * setSlashCommands must run before answer handles later messages.
 */
package com.norvatia.ziabb;

import com.norvatia.ziabb.bot.BotNode;
import com.norvatia.ziabb.bot.section.BotSection;
import com.norvatia.ziabb.builder.bot.iotypes.BotOption;
import com.norvatia.ziabb.builder.bot.iotypes.BotSlashCommand;
import com.norvatia.ziabb.builder.bot.iotypes.BotValidation;
import com.norvatia.ziabb.builder.bot.iotypes.BotValidationType;
import com.norvatia.ziabb.builder.bot.iotypes.Condition;
import com.norvatia.ziabb.builder.bot.iotypes.DynamicBotOptions;
import com.norvatia.ziabb.builder.bot.iotypes.NodeCondition;
import com.norvatia.ziabb.utils.BotException;
import com.norvatia.ziabb.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Main class for the bot. This creates the framework for the Bot
 */
public class Bot {

    /**
     * DynamicBotOptions class
     */
    private DynamicBotOptions dynaOptions;
    /**
     * BotFlow Object
     */
    private BotFlow flow;
    /**
     * Bot History Object
     */
    private BotHistory history;
    /**
     * JavaScript handler Object
     */
    private BotJSHandler jsHandler;
    /**
     * Memory Object
     */
    private BotMemory memory;
    /**
     * Bot metadata
     */
    private BotMeta meta;
    /**
     * A list of defined slash commands
     */
    private List<BotSlashCommand> slashCommands;
    /**
     * State Object
     */
    private BotState state;
    /**
     * Map for subroutines
     */
    private Map<String, BotSubRoutine> subRoutineMap;

    /**
     * Constructor
     * 
     * @param meta
     * @param flow
     * @param memory
     * @param state
     * @param history
     */
    public Bot(BotMeta meta, BotFlow flow, BotMemory memory, BotState state, BotHistory history) {
        this.meta = meta;
        this.flow = flow;
        this.memory = memory;
        this.state = state;
        this.history = history;
        // Starts empty and is filled through addSubRoutine. The names stored here are looked up as
        // the action value of JAVA_SUBROUTINE slash commands, the value of "java" node conditions
        // and the value of JAVA validations.
        this.subRoutineMap = new HashMap<String, BotSubRoutine>();
        // A fresh handler is built for each bot. dynaOptions and slashCommands are not set here
        // and stay null until their setters run.
        this.jsHandler = new BotJSHandler();
    }

    /**
     * Add Subroutine Subroutine java class object
     * @param name
     * @param subRoutine
     */
    public void addSubRoutine(String name, BotSubRoutine subRoutine) {
        // A second call with the same name replaces the earlier subroutine, so the last
        // registration for a name is the one every later lookup gets.
        this.subRoutineMap.put(name, subRoutine);
    }

    /**
     * Method to get the answer
     * @param userid ID of the user
     * @param userInput Input given by the user
     * @return JSONObject containing the messages to be rendered
     * @throws org.json.JSONException
     * @throws BotException
     */
    public JSONObject answer(String userid, String userInput) throws JSONException, BotException {

        // "0" marks a user who has not started yet or whose conversation was reset after reaching
        // an end node, as done at the bottom of this method.
        String currentState = this.state.getState(userid);

        JSONObject response = new JSONObject();

        //Send the bot start message.
        if (currentState.equals("0")) {

            // The input passed with this call is not validated or checked for slash commands. The
            // first message only starts the flow, and start builds its own response object.
            return this.start(userid);
        }

        // This lookup sits outside the try block, so anything it throws leaves answer directly and
        // does not reach the fallback handling below.
        BotNode node = this.flow.getBotNode(currentState);

        //If userinput is slash command..then execute them and send the results

        try {
            // Slash commands are checked before validation. A reply that starts with "/" plus any
            // command name never reaches the node's validations, and nothing is saved to the
            // node's section variables.
            if (checkSlashCommand(userInput)) {
                List<JSONObject> responseList = executeSlashCommand(userid, userInput);

                // Utils.listToJSON turns the message list into the array stored under "messages",
                // the single key of every response this method builds.
                response.put("messages", Utils.listToJSON(responseList));
            } else {
                List<JSONObject> responseList = validate(userid, node, userInput);
                response.put("messages", Utils.listToJSON(responseList));
            }
        } catch (Exception e) {

            // Any exception from either path ends here, including errors from reflection, missing
            // subroutines and JSON parsing. The user moves to the current node's fallback, and
            // only the fallback node's messages are sent, because response had not been filled
            // when the exception was thrown.
            String fallback = node.getFallBackNode();
            this.state.setState(userid, fallback);

            response.put("messages", this.getMessageFromNode(userid, this.flow.getBotNode(fallback)));
        }

        // Reads the node that BotHistory reports as previous for this user. If it is an end node,
        // the history is cleared and the state is set to "0", so the next call to answer starts
        // the flow again.
        if (this.checkIfEndNode(userid, this.history.getPrevious(userid))) {
            this.flow.setStartNode(this.flow.getStartNode());
            this.history.clear(userid);
            // Storing "0" after the response is built means the end node's messages are still
            // delivered on this call. The restart only happens on the user's next message.
            this.state.setState(userid, "0");
        }

        return response;
    }

    private boolean checkIfEndNode(String userid, String stateId) {
        // A blank or whitespace-only id counts as "not an end node" and skips the flow lookup.
        if (!stateId.trim().isEmpty()) {
            BotNode endCheck = this.flow.getBotNode(stateId);
            return endCheck.isEndNode();
        } else {
            return false;
        }
    }

    /**
     * Compares the lower-cased input against the lower-cased command name, as executeSlashCommand
     * does, so "/Help" and "/helpme" both match a command named "help". The command list must be
     * set with setSlashCommands before the first call.
     */
    private boolean checkSlashCommand(String userInput) {
        // Stops at the first command whose lower-cased "/name" prefixes the lower-cased input. The
        // result only says whether some command matched; executeSlashCommand repeats the same scan
        // to find which one.
        boolean match = false;
        for (BotSlashCommand botSlashCommand : this.slashCommands) {
            if (userInput.toLowerCase().startsWith("/" + botSlashCommand.getName().toLowerCase())) {
                match = true;
                break;
            }
        }
        return match;
    }

    /**
     * Clear the Bot metadata for a particular user
     * @param userid ID of the user
     */
    public void clear(String userid) {
        this.history.clear(userid);
        this.memory.clear(userid);
        this.state.clear(userid);
    }

    /**
     * Dispatches the matched command by its action type. All three handler kinds share the same
     * result handling. A "forward" key moves the user to that node and returns only that node's
     * messages. Otherwise "text" and "list" entries, in that order, each become one message of
     * type "text". Anything thrown propagates to answer, which falls back.
     */
    private List<JSONObject> executeSlashCommand(String userid, String userInput) throws Exception {

        BotSlashCommand commandToExecute = null;
        // The first command in list order whose name prefixes the input wins. With commands "help"
        // then "helpme", the input "/helpme" picks "help", and the argument becomes "me", because
        // substring(5) of "/helpme" is "me".
        for (BotSlashCommand botSlashCommand : slashCommands) {
            if (userInput.toLowerCase().startsWith("/" + botSlashCommand.getName().toLowerCase())) {
                commandToExecute = botSlashCommand;
                break;
            }
        }

        String value = commandToExecute.getActionValue();
        // Strips the slash and the command name and trims the rest. For "/weather Paris" and a
        // command named "weather", substring(7 + 1) gives " Paris", which trims to "Paris". Input
        // that is only "/weather" gives an empty argument.
        String argument = userInput.substring(commandToExecute.getName().length() + 1).trim();

        // The action value read above means something different for each type: a fully qualified
        // class name, a subroutine map key, or the script identifier handed to BotJSHandler.
        switch (commandToExecute.getActionType()) {
            case JAVACLASS_SUBROUTINE:

                 {

                    List<JSONObject> tresponseList = new ArrayList<JSONObject>();

                    try {

                        // Loads the class by name and makes a new instance through its no-argument
                        // constructor on every command, so no object state carries over between
                        // calls.
                        Class<?> c = Class.forName(value);
                        Object t = c.newInstance();
                        // getMethod only finds a public method with exactly these six parameter
                        // types. A NoSuchMethodException is not caught below, so it propagates out
                        // of this method to answer's fallback.
                        Method m = c.getMethod("slashCommand", BotMemory.class, BotState.class, String.class, String.class, String.class, String.class);

                        try {
                            m.setAccessible(true);
                            // Arguments are memory, state, user id, trimmed argument, lower-cased
                            // command name and the command's configured forward. The result must
                            // be a JSONObject, or the cast fails.
                            JSONObject resp = (JSONObject) m.invoke(t, this.memory, this.state, userid, argument, commandToExecute.getName().toLowerCase(), commandToExecute.getForward());

                            // A forward takes priority: any "text" or "list" keys in the same
                            // result are ignored. The state is set to the id of the looked-up node
                            // rather than to the raw forward string.
                            if (resp.has("forward")) {
                                String forwardId = resp.getString("forward");
                                BotNode node = this.flow.getBotNode(forwardId);
                                this.state.setState(userid, node.getId());

                                tresponseList.addAll(this.getMessageFromNode(userid, node));

                                // Continues down the chain only when the forwarded node asks for
                                // no input and has a direct next node. Otherwise the user stays on
                                // the forwarded node.
                                if (!node.needsUserInput() && node.hasDirectNextNode()) {
                                    tresponseList.addAll(this.getAllMessagesToSend(userid, node));
                                }

                                return tresponseList;
                            }

                            // Both keys may be present, giving two messages. A "list" value is
                            // wrapped under "list" with type "text", so the client renders it as
                            // text.
                            if (resp.has("text")) {

                                JSONObject json = new JSONObject();
                                json.put("text", resp.getString("text"));
                                json.put("type", "text");
                                tresponseList.add(json);
                            }

                            if (resp.has("list")) {
                                JSONObject json = new JSONObject();
                                json.put("list", resp.getJSONArray("list"));
                                json.put("type", "text");
                                tresponseList.add(json);
                            }

                        } catch (InvocationTargetException x) {
                            // InvocationTargetException means the handler itself threw. Its cause
                            // is replaced by this generic exception, which reaches answer's
                            // fallback.
                            throw new Exception("Couldn't invoke JAVA CLASS" + value);
                        }

                    } catch (ClassNotFoundException x) {
                        throw new Exception("Subroutine JAVA CLASS" + value + "not defined.");
                    } catch (InstantiationException x) {
                        throw new Exception("Couldn't instantiate JAVA CLASS" + value);
                    } catch (IllegalAccessException x) {
                        throw new Exception("Couldn't access JAVA CLASS" + value);
                    }

                    // Reached when the handler returned no forward. The user's state is left as it
                    // was, so the next reply is validated against the same node. The list is empty
                    // when neither "text" nor "list" was returned.
                    return tresponseList;

                }
            // The same result handling as the reflected class, but the handler comes from
            // subRoutineMap, registered through addSubRoutine, and no reflection is involved.
            case JAVA_SUBROUTINE:
                 {
                    List<JSONObject> tresponseList = new ArrayList<JSONObject>();
                    if (this.subRoutineMap.containsKey(value)) {

                        JSONObject resp = this.subRoutineMap.get(value).slashCommand(this.memory, this.state, userid, argument, commandToExecute.getName().toLowerCase(), commandToExecute.getForward());
                        if (resp.has("forward")) {
                            String forwardId = resp.getString("forward");
                            BotNode node = this.flow.getBotNode(forwardId);
                            this.state.setState(userid, node.getId());

                            tresponseList.addAll(this.getMessageFromNode(userid, node));

                            if (!node.needsUserInput() && node.hasDirectNextNode()) {
                                tresponseList.addAll(this.getAllMessagesToSend(userid, node));
                            }

                            return tresponseList;
                        }

                        if (resp.has("text")) {

                            JSONObject json = new JSONObject();
                            json.put("text", resp.getString("text"));
                            json.put("type", "text");
                            tresponseList.add(json);
                        }

                        if (resp.has("list")) {

                            JSONObject json = new JSONObject();
                            json.put("list", resp.getJSONArray("list"));
                            json.put("type", "text");
                            tresponseList.add(json);
                        }

                    } else {
                        // An action value with no registered subroutine throws here, and answer
                        // moves the user to the current node's fallback.
                        throw new Exception("Subroutine not defined.");
                    }

                    return tresponseList;

                }
            // The script's result comes back as a string and is parsed as JSON. A string that is
            // not valid JSON throws JSONException, which answer turns into a fallback.
            case JS_SUBROUTINE:

                 {
                    List<JSONObject> tresponseList = new ArrayList<JSONObject>();

                    // The script name is passed both as its own argument and inside the array. The
                    // array carries user id, argument, script name and forward, in that order.
                    JSONObject resp = new JSONObject(this.jsHandler.call(this.memory, this.state, value, userid, new String[]{userid, argument, value, commandToExecute.getForward()}));

                    if (resp.has("forward")) {
                        String forwardId = resp.getString("forward");
                        BotNode node = this.flow.getBotNode(forwardId);
                        this.state.setState(userid, node.getId());

                        tresponseList.addAll(this.getMessageFromNode(userid, node));

                        if (!node.needsUserInput() && node.hasDirectNextNode()) {

                            tresponseList.addAll(this.getAllMessagesToSend(userid, node));
                        }

                        return tresponseList;
                    }

                    if (resp.has("text")) {

                        JSONObject json = new JSONObject();
                        json.put("text", resp.getString("text"));
                        json.put("type", "text");
                        tresponseList.add(json);
                    }

                    if (resp.has("list")) {

                        JSONObject json = new JSONObject();
                        json.put("list", resp.getJSONArray("list"));
                        json.put("type", "text");
                        tresponseList.add(json);
                    }

                    return tresponseList;

                }
            // Any other action type does nothing: it returns an empty message list and leaves the
            // state untouched.
            default:
                break;
        }

        return new ArrayList<JSONObject>();

    }

    /**
     * Sends the messages of each following node until a node needs input, has no direct next node,
     * is an end node, or is no longer the user's state. needsUserInput is read from the node just
     * sent, so the walk stops at the first node that asks for input. Each visited node becomes the
     * user's state before its messages are built, so a section's forward can move it and end the
     * walk there, and is added to history by getMessageFromNode.
     */
    private List<JSONObject> getAllMessagesToSend(String userid, BotNode node) throws BotException {
        //Get all the messages until we hit a branching node
        List<JSONObject> list = new ArrayList<JSONObject>();
        // Holds whether the node just sent asks for input. It is checked at the top of the next
        // iteration, so the node that asks for input is still sent before the walk stops.
        boolean needsUserInput = false;

        // The state check ends the walk when a section of the previous node forwarded somewhere
        // else. For example, if node A leads to B and a condition in B forwards to C, the state
        // becomes C, the check against B's id fails, and C's own chain has already been sent by
        // that forward.
        while (node.hasDirectNextNode() && !needsUserInput && !node.isEndNode() && node.getId().equals(this.state.getState(userid))) {
            BotNode nextNode = this.flow.getBotNode(node.getNextNode());
            needsUserInput = nextNode.needsUserInput();
            // State is set before the node's messages are built, so a forward inside that node can
            // overwrite it and stop the loop on the next check.
            this.state.setState(userid, nextNode.getId());
            list.addAll(this.getMessageFromNode(userid, nextNode));
            node = nextNode;
            if (node.isEndNode()) {
                // On reaching an end node, the state becomes the bot's start node id built by
                // Utils.getBotNodeId. answer may still replace it with "0" afterwards, when
                // history reports this end node as previous.
                this.state.setState(userid, Utils.getBotNodeId(this.meta.getBotId(), this.flow.getStartNode()));
                break;
            }
        }

        return list;

    }

    /**
     * @return the dynaOptions
     */
    public DynamicBotOptions getDynaOptions() {
        return dynaOptions;
    }

    /**
     * @return the flow
     */
    public BotFlow getFlow() {
        return flow;
    }

    /**
     * @return the history
     */
    public BotHistory getHistory() {
        return history;
    }

    /**
     * @return the jsHandler
     */
    public BotJSHandler getJsHandler() {
        return jsHandler;
    }

    /**
     * @return the memory
     */
    public BotMemory getMemory() {
        return memory;
    }

    /**
     * Builds the messages for one node, section by section. A section whose conditions all fail is
     * skipped, and the other sections are still sent. A "forward" from a condition discards
     * earlier sections and returns only the forwarded node's messages.
     */
    private List<JSONObject> getMessageFromNode(String userId, BotNode botNode) throws BotException {

        // Collects one JSON message per allowed section, in section order. Sections that produce
        // nothing, such as unknown types or DYNAMIC without dynaOptions, add no entry.
        List<JSONObject> list = new ArrayList<JSONObject>();

        List<BotSection> sections = botNode.getSections();
        for (BotSection botSection : sections) {

            List<NodeCondition> conditions = botSection.getCondition();

            boolean allowSection = false;

            // A section with no conditions is always sent. The conditions of the other sections
            // are OR'ed: any single "allow" sets the flag, and no later condition clears it.
            if (conditions.isEmpty()) {
                allowSection = true;
            }

            for (NodeCondition nodeCondition : conditions) {

                // The type is matched case-insensitively. Types other than "java" and "js" are
                // ignored, so a section whose conditions all have unknown types is skipped.
                String type = nodeCondition.getType().toLowerCase();
                String value = nodeCondition.getValue();
                String fallback = nodeCondition.getFallback();

                switch (type) {
                    case "java":
                        // A "java" condition naming an unregistered subroutine neither allows nor
                        // forwards, so it counts as a failed condition.
                        if (this.subRoutineMap.containsKey(value)) {
                            JSONObject resp = this.subRoutineMap
                                    .get(value)
                                    .nodeValidator(this.memory, this.state, userId, botNode.getName(), botNode.getId(),
                                            botNode.getFallBackNode(), fallback, botNode.getNextNode());

                            // Only the presence of "allow" is tested, never its value, so
                            // {"allow": false} still allows the section. "allow" is checked before
                            // "forward", so a result carrying both allows and does not forward.
                            if (resp.has("allow")) {
                                allowSection = true;
                            } else if (resp.has("forward")) {
                                String forwardId = resp.getString("forward");
                                BotNode node = this.flow.getBotNode(forwardId);
                                // Forwarding returns before this node is added to history. Only
                                // the forwarded node, and any chain it runs into, end up recorded.
                                this.state.setState(userId, node.getId());

                                List<JSONObject> tresponseList = new ArrayList<JSONObject>();

                                tresponseList.addAll(this.getMessageFromNode(userId, node));

                                if (!node.needsUserInput() && node.hasDirectNextNode()) {
                                    tresponseList.addAll(this.getAllMessagesToSend(userId, node));
                                }

                                return tresponseList;
                            }

                        }
                        break;

                    case "js":

                        // Script conditions get node name, node id, node fallback, the condition's
                        // own fallback and the node's next node, in that order. The user id is
                        // passed separately.
                        String jsresp = this.jsHandler.call(this.memory, this.state, value, userId, new String[]{
                            botNode.getName(),
                            botNode.getId(),
                            botNode.getFallBackNode(),
                            fallback,
                            botNode.getNextNode()
                        });

                        // A script result that is not valid JSON throws JSONException out of this
                        // method, and on to whatever caller handles the fallback.
                        JSONObject resp = new JSONObject(jsresp);

                        if (resp.has("allow")) {
                            allowSection = true;
                        } else if (resp.has("forward")) {
                            String forwardId = resp.getString("forward");
                            BotNode node = this.flow.getBotNode(forwardId);
                            this.state.setState(userId, node.getId());

                            List<JSONObject> tresponseList = new ArrayList<JSONObject>();

                            tresponseList.addAll(this.getMessageFromNode(userId, node));

                            if (!node.needsUserInput() && node.hasDirectNextNode()) {
                                tresponseList.addAll(this.getAllMessagesToSend(userId, node));
                            }

                            return tresponseList;
                        }

                        break;
                    default:
                        break;
                }

            }

            // Skipping happens only after every condition has run, so a condition handler can
            // still change memory or state for a section that is not sent.
            if (!allowSection) {
                continue;
            }

            JSONObject json = new JSONObject();

            switch (botSection.getType()) {

                case TEXT:

                    // Text, image, gif and video sections all take the section object's own JSON
                    // and then set "type" and "timeout" on it. Any existing keys with those names
                    // are overwritten.
                    json = botSection.getText().toJSON();
                    json.put("type", "text");
                    json.put("timeout", botNode.getTimeout());
                    list.add(json);
                    break;

                case IMAGE:

                    json = botSection.getImage().toJSON();
                    json.put("type", "image");
                    json.put("timeout", botNode.getTimeout());
                    list.add(json);
                    break;

                case CAROUSEL:

                    // The carousel serializes to an array, so it is wrapped in a new object under
                    // "carousel" rather than extended in place like the other types.
                    JSONArray array = botSection.getCarousel().toJSON();
                    json.put("type", "carousel");
                    json.put("carousel", array);
                    json.put("timeout", botNode.getTimeout());
                    list.add(json);
                    break;

                case GIF:

                    json = botSection.getGif().toJSON();
                    json.put("type", "gif");
                    json.put("timeout", botNode.getTimeout());
                    list.add(json);
                    break;

                case VIDEO:

                    json = botSection.getVideo().toJSON();
                    json.put("type", "video");
                    json.put("timeout", botNode.getTimeout());
                    list.add(json);
                    break;

                case INPUT_TEXT:

                    // The three input types share one shape and differ only in inputType: "text",
                    // "number" or "textarea".
                    json = botSection.getInput().toJSON();
                    json.put("type", "input");
                    json.put("inputType", "text");
                    json.put("timeout", botNode.getTimeout());
                    list.add(json);
                    break;
                case INPUT_NUMBER:

                    json = botSection.getInput().toJSON();
                    json.put("type", "input");
                    json.put("inputType", "number");
                    json.put("timeout", botNode.getTimeout());
                    list.add(json);
                    break;
                case INPUT_TEXTAREA:

                    json = botSection.getInput().toJSON();
                    json.put("type", "input");
                    json.put("inputType", "textarea");
                    json.put("timeout", botNode.getTimeout());
                    list.add(json);
                    break;

                case DYNAMIC:

                    // Without dynaOptions, a DYNAMIC section sends nothing and the rest of the
                    // node continues. Unlike the other section types, dynamic output carries no
                    // "timeout".
                    if (this.dynaOptions != null) {

                        String variable = botSection.getVariable();
                        try {
                            JSONObject dsections = this.dynaOptions.getDynamicSections(userId, memory, state, variable);

                            // The forward is read and removed first. For type "text", dsections
                            // itself is sent, so without this removal the forward id would reach
                            // the client.
                            boolean hasForward = dsections.has("forward");
                            String forward = "";

                            if (hasForward) {
                                forward = dsections.getString("forward");
                                dsections.remove("forward");
                            }

                            // "type" is required. A missing key throws JSONException, which the
                            // catch below turns into the node's fallback.
                            String type = dsections.getString("type");

                            if (type.equalsIgnoreCase("text")) {
                                list.add(dsections);
                            }

                            // A "list" result becomes a text message, optionally followed by an
                            // input message when "options" is present. Its title and checkbox or
                            // radio choice come from dynaOptions for the same variable.
                            if (type.equalsIgnoreCase("list")) {
                                JSONObject jsonList = new JSONObject();
                                jsonList.put("list", dsections.getJSONArray("list"));
                                jsonList.put("type", "text");
                                list.add(jsonList);
                                if (dsections.has("options")) {
                                    JSONArray rbotOptions = dsections.getJSONArray("options");

                                    json.put("options", rbotOptions);
                                    json.put("title", this.dynaOptions.getTitle(userId, memory, state, variable));
                                    json.put("type", "input");
                                    json.put("inputType", this.dynaOptions.isMultiselect(userId, memory, state, variable) ? "checkbox" : "radio");
                                    list.add(json);
                                }
                            }

                            // Type values other than "text", "list" and "options" add nothing,
                            // though a forward still applies.
                            if (type.equalsIgnoreCase("options")) {
                                JSONArray rbotOptions = dsections.getJSONArray("options");

                                json.put("options", rbotOptions);
                                json.put("title", this.dynaOptions.getTitle(userId, memory, state, variable));
                                json.put("type", "input");
                                json.put("inputType", this.dynaOptions.isMultiselect(userId, memory, state, variable) ? "checkbox" : "radio");
                                list.add(json);
                            }

                            // Unlike a condition's forward, this keeps the messages already built
                            // and appends the forwarded node's messages. The forwarded node is
                            // recorded in history first, and the current node is recorded after it
                            // at the end of this method.
                            if (hasForward) {
                                this.state.setState(userId, forward);
                                list.addAll(this.getMessageFromNode(userId, this.flow.getBotNode(forward)));

                            }

                        } catch (JSONException e) {
                            // Either failure discards everything built so far for this node. The
                            // user moves to the node's fallback, and only the fallback node's
                            // messages are returned.
                            String fallback = botNode.getFallBackNode();
                            this.state.setState(userId, fallback);
                            return this.getMessageFromNode(userId, this.flow.getBotNode(fallback));
                        } catch (BotException e) {
                            String fallback = botNode.getFallBackNode();
                            this.state.setState(userId, fallback);
                            return this.getMessageFromNode(userId, this.flow.getBotNode(fallback));
                        }

                    }

                    break;

                case SINGLE:

                     {

                        // Options are serialized in list order into a radio input. MULTI below
                        // builds the same shape with a checkbox input.
                        List<BotOption> roptions = botSection.getOption();
                        JSONArray rbotOptions = new JSONArray();

                        for (BotOption option : roptions) {
                            rbotOptions.put(option.toJSON());
                        }

                        json.put("options", rbotOptions);
                        json.put("title", botSection.getOptionTitle());
                        json.put("type", "input");
                        json.put("inputType", "radio");
                        json.put("timeout", botNode.getTimeout());
                        list.add(json);

                        break;
                    }
                case MULTI:

                     {

                        List<BotOption> options = botSection.getOption();
                        JSONArray botOptions = new JSONArray();

                        for (BotOption option : options) {
                            botOptions.put(option.toJSON());
                        }

                        json.put("options", botOptions);
                        json.put("title", botSection.getOptionTitle());
                        json.put("type", "input");
                        json.put("inputType", "checkbox");
                        json.put("timeout", botNode.getTimeout());
                        list.add(json);

                        break;
                    }

                // Section types not listed add nothing, and the loop moves on to the next section.
                default:
                    break;
            }
        }

        // A condition's forward or a dynamic section's fallback returns above and skips this.
        this.history.addToHistory(userId, botNode.getId());

        return list;
    }

    /**
     * @return the meta
     */
    public BotMeta getMeta() {
        return meta;
    }

    /**
     * @return the slashCommands
     */
    public List<BotSlashCommand> getSlashCommands() {
        return slashCommands;
    }

    /**
     * @return the state
     */
    public BotState getState() {
        return state;
    }

    /**
     * @return the subRoutineMap
     */
    public Map<String, BotSubRoutine> getSubRoutineMap() {
        return subRoutineMap;
    }

    /**
     * @param dynaOptions the dynaOptions to set
     */
    public void setDynaOptions(DynamicBotOptions dynaOptions) {
        this.dynaOptions = dynaOptions;
    }

    /**
     * @param flow the flow to set
     */
    public void setFlow(BotFlow flow) {
        this.flow = flow;
    }

    /**
     * @param history the history to set
     */
    public void setHistory(BotHistory history) {
        this.history = history;
    }

    /**
     * @param jsHandler the jsHandler to set
     */
    public void setJsHandler(BotJSHandler jsHandler) {
        this.jsHandler = jsHandler;
    }

    /**
     * @param memory the memory to set
     */
    public void setMemory(BotMemory memory) {
        this.memory = memory;
    }

    /**
     * @param meta the meta to set
     */
    public void setMeta(BotMeta meta) {
        this.meta = meta;
    }

    /**
     * @param slashCommands the slashCommands to set
     */
    public void setSlashCommands(List<BotSlashCommand> slashCommands) {
        this.slashCommands = slashCommands;
    }

    /**
     * @param state the state to set
     */
    public void setState(BotState state) {
        this.state = state;
    }

    /**
     * @param subRoutineMap the subRoutineMap to set
     */
    public void setSubRoutineMap(Map<String, BotSubRoutine> subRoutineMap) {
        this.subRoutineMap = subRoutineMap;
    }

    /**
     * Start the bot for the specified user
     *
     * @param userid User ID
     * @return JSONObject containing the bot details
     * @throws BotException
     */
    public JSONObject start(String userid) throws BotException {

        // The start node id is built from the bot id and the flow's start node through
        // Utils.getBotNodeId, the same id getAllMessagesToSend stores when it reaches an end node.
        String start = Utils.getBotNodeId(meta.getBotId(), flow.getStartNode());

        BotNode node = this.flow.getBotNode(start);

        List<JSONObject> responseList = new ArrayList<JSONObject>();

        // State is set before the node's messages are built, so a section's forward can move it,
        // and the chain walk may move it further along.
        this.state.setState(userid, node.getId());

        responseList.addAll(this.getMessageFromNode(userid, node));

        // A start node that asks for no input and has a direct next node runs straight on, so the
        // first response can hold several nodes' messages.
        if (!node.needsUserInput() && node.hasDirectNextNode()) {
            responseList.addAll(this.getAllMessagesToSend(userid, node));
        }

        JSONObject responseJSON = new JSONObject();

        // Wrapped under "messages", the same shape answer returns.
        responseJSON.put("messages", Utils.listToJSON(responseList));

        return responseJSON;
    }

    /**
     * Handles a reply to the current node. Only the first validation's type picks the strategy;
     * SIMPLE then looks at all validations. With no validations the current node's messages are
     * returned again.
     */
    private List<JSONObject> validate(String userid, BotNode node, String userInput) throws Exception {

        List<BotSection> sections = node.getSections();
        for (BotSection botSection : sections) {

            // Every section with a non-blank variable stores the raw input before any validation
            // runs. The value therefore stays in memory even when the reply is rejected or leads
            // to a fallback.
            if (botSection.getVariable() != null && !botSection.getVariable().trim().isEmpty()) {
                this.memory.save(userid, botSection.getVariable(), userInput);
            }

        }

        String nextNode = null;
        List<BotValidation> validations = node.getValidations();

        // An empty validation list skips the switch. The code after it then sends the current node
        // again and leaves the state as it was.
        if (validations.size() > 0) {

            BotValidation botValidation = validations.get(0);
            BotValidationType vtype = botValidation.getType();

            switch (vtype) {
                // NEXTNODE ignores the input entirely and always moves to the configured success
                // node.
                case NEXTNODE:
                    nextNode = botValidation.getSuccessNode();
                    BotNode nnext = this.flow.getBotNode(nextNode);

                    List<JSONObject> nresponseList = new ArrayList<JSONObject>();

                    this.state.setState(userid, nnext.getId());

                    nresponseList.addAll(this.getMessageFromNode(userid, nnext));

                    if (!nnext.needsUserInput() && nnext.hasDirectNextNode()) {

                        nresponseList.addAll(this.getAllMessagesToSend(userid, nnext));
                    }
                    return nresponseList;
                case JAVACLASS:

                    try {

                        String variable = botValidation.getVariable();
                        String key = botValidation.getValue();
                        String keyword = botValidation.getKeyword();

                        List<JSONObject> tresponseList = new ArrayList<JSONObject>();

                        try {
                            // As with slash commands, a fresh instance is built on every reply.
                            // The public method "reply" must take memory, state, user id, input
                            // and keyword.
                            Class<?> c = Class.forName(key);
                            Object t = c.newInstance();
                            Method m = c.getMethod("reply", BotMemory.class, BotState.class, String.class, String.class, String.class);

                            try {

                                m.setAccessible(true);
                                JSONObject resp = (JSONObject) m.invoke(t, this.memory, this.state, userid, userInput, keyword);

                                // Maps the handler's "key" values to node ids. It is used only
                                // when the result has no forward.
                                JSONObject nextNodeObject = botValidation.getNextNodeFromExternal();

                                // Here "text" and "list" are added before the forward is checked.
                                // A handler can therefore send its own messages ahead of the
                                // forwarded node's messages, unlike the slash command handling.
                                if (resp.has("text")) {

                                    JSONObject json = new JSONObject();
                                    json.put("text", resp.getString("text"));
                                    json.put("type", "text");
                                    tresponseList.add(json);
                                }

                                if (resp.has("list")) {
                                    JSONObject json = new JSONObject();
                                    json.put("list", resp.getJSONArray("list"));
                                    json.put("type", "text");
                                    tresponseList.add(json);
                                }

                                if (resp.has("forward")) {
                                    String forwardId = resp.getString("forward");
                                    BotNode xnode = this.flow.getBotNode(forwardId);
                                    this.state.setState(userid, xnode.getId());

                                    tresponseList.addAll(this.getMessageFromNode(userid, xnode));

                                    if (!xnode.needsUserInput() && xnode.hasDirectNextNode()) {
                                        tresponseList.addAll(this.getAllMessagesToSend(userid, xnode));
                                    }
                                    return tresponseList;
                                }

                                // For example, a result {"key":"yes"} with a map
                                // {"yes":"n2","no":"n3"} sets nextNode to "n2". The key "maybe"
                                // sets it to null, which leads to the retry branch below.
                                if (resp.has("key")) {
                                    String val = resp.getString("key");
                                    nextNode = nextNodeObject.has(val) ? nextNodeObject.getString(val) : null;
                                }

                            } catch (InvocationTargetException x) {
                                // The handler's own exception is replaced by a generic one. It is
                                // not a BotException, so it passes the outer catch and reaches
                                // answer's fallback.
                                throw new Exception("Couldn't invoke JAVA CLASS" + key);
                            }

                        } catch (ClassNotFoundException x) {
                            throw new Exception("Subroutine JAVA CLASS" + key + "not defined.");
                        } catch (InstantiationException x) {
                            throw new Exception("Couldn't instantiate JAVA CLASS" + key);
                        } catch (IllegalAccessException x) {
                            throw new Exception("Couldn't access JAVA CLASS" + key);
                        }

                        BotNode tnext = null;

                        if (nextNode != null && !nextNode.trim().isEmpty()) {
                            tnext = this.flow.getBotNode(nextNode);

                        } else { // We are end of options send the fallback
                            // When checkRetryAttempts returns false, the same node is sent again
                            // for another try. Once it returns true, the node's fallback is used.
                            // This branch does not reset the retry counter.
                            if (!this.history.checkRetryAttempts(userid)) { //Not all retry attempts are exhausted
                                tnext = node;
                            } else {
                                nextNode = node.getFallBackNode();
                                tnext = this.flow.getBotNode(nextNode);
                            }
                        }

                        // The state moves before the next node's messages are built, so a forward
                        // inside that node can move it further.
                        this.state.setState(userid, tnext.getId());
                        tresponseList.addAll(this.getMessageFromNode(userid, tnext));
                        if (!tnext.needsUserInput() && tnext.hasDirectNextNode()) {
                            tresponseList.addAll(this.getAllMessagesToSend(userid, tnext));
                        }

                        // The validation's own variable is saved only on this path. A forward
                        // returns earlier and skips the save.
                        if (variable != null && !variable.trim().isEmpty()) {
                            this.memory.save(userid, variable, userInput);
                        }
                        // A reply with no key, or a key not in the map, is no match: the handler's
                        // text or list is sent before this node again, or its fallback.
                        return tresponseList;
                    } catch (BotException e) {
                        // Only a BotException, such as one from building node messages, is caught
                        // here. The generic exceptions thrown above go on to answer.
                        String fallback = node.getFallBackNode();
                        this.state.setState(userid, fallback);
                        return this.getMessageFromNode(userid, this.flow.getBotNode(fallback));
                    }
                // The same flow as JAVACLASS, but it calls a registered subroutine's reply method
                // instead of a class loaded by name.
                case JAVA:

                     {

                        try {
                            String variable = botValidation.getVariable();
                            String key = botValidation.getValue();
                            String keyword = botValidation.getKeyword();

                            List<JSONObject> tresponseList = new ArrayList<JSONObject>();

                            if (this.subRoutineMap.containsKey(key)) {
                                JSONObject resp = this.subRoutineMap.get(key).reply(this.memory, this.state, userid, userInput, keyword);
                                JSONObject nextNodeObject = botValidation.getNextNodeFromExternal();

                                if (resp.has("text")) {

                                    JSONObject json = new JSONObject();
                                    json.put("text", resp.getString("text"));
                                    json.put("type", "text");
                                    tresponseList.add(json);
                                }

                                if (resp.has("list")) {

                                    JSONObject json = new JSONObject();
                                    json.put("list", resp.getJSONArray("list"));
                                    json.put("type", "text");
                                    tresponseList.add(json);
                                }

                                if (resp.has("forward")) {
                                    String forwardId = resp.getString("forward");
                                    BotNode xnode = this.flow.getBotNode(forwardId);
                                    this.state.setState(userid, xnode.getId());

                                    tresponseList.addAll(this.getMessageFromNode(userid, xnode));

                                    if (!xnode.needsUserInput() && xnode.hasDirectNextNode()) {
                                        tresponseList.addAll(this.getAllMessagesToSend(userid, xnode));
                                    }
                                    return tresponseList;
                                }

                                if (resp.has("key")) {
                                    String val = resp.getString("key");
                                    nextNode = nextNodeObject.has(val) ? nextNodeObject.getString(val) : null;
                                }

                                BotNode tnext = null;

                                if (nextNode != null && !nextNode.trim().isEmpty()) {
                                    tnext = this.flow.getBotNode(nextNode);

                                } else { // We are end of options send the fallback
                                    if (!this.history.checkRetryAttempts(userid)) { //Not all retry attempts are exhausted
                                        tnext = node;
                                    } else {
                                        nextNode = node.getFallBackNode();
                                        tnext = this.flow.getBotNode(nextNode);
                                    }
                                }

                                this.state.setState(userid, tnext.getId());
                                tresponseList.addAll(this.getMessageFromNode(userid, tnext));

                                if (!tnext.needsUserInput() && tnext.hasDirectNextNode()) {
                                    tresponseList.addAll(this.getAllMessagesToSend(userid, tnext));
                                }

                                if (variable != null && !variable.trim().isEmpty()) {
                                    this.memory.save(userid, variable, userInput);
                                }
                                return tresponseList;
                            } else {
                                // This exception is not a BotException, so it escapes the catch
                                // below. answer then handles it and moves the user to the
                                // fallback.
                                throw new Exception("Subroutine " + key + "not defined.");
                            }
                        } catch (BotException e) {
                            String fallback = node.getFallBackNode();
                            this.state.setState(userid, fallback);
                            return this.getMessageFromNode(userid, this.flow.getBotNode(fallback));
                        }
                    }
                // The same flow as JAVACLASS. The catch below takes every Exception, so bad JSON
                // from the script also falls back here rather than in answer.
                case JS:

                     {

                        try {
                            String variable = botValidation.getVariable();
                            String key = botValidation.getValue();
                            String keyword = botValidation.getKeyword();

                            List<JSONObject> tresponseList = new ArrayList<JSONObject>();

                            // The script receives user id, input and keyword, in that order. The
                            // script name is passed separately as key.
                            JSONObject resp = new JSONObject(this.jsHandler.call(this.memory, this.state, key, userid, new String[]{userid, userInput, keyword}));

                            JSONObject nextNodeObject = botValidation.getNextNodeFromExternal();

                            if (resp.has("text")) {

                                JSONObject json = new JSONObject();
                                json.put("text", resp.getString("text"));
                                json.put("type", "text");
                                tresponseList.add(json);
                            }

                            if (resp.has("list")) {

                                JSONObject json = new JSONObject();
                                json.put("list", resp.getJSONArray("list"));
                                json.put("type", "text");
                                tresponseList.add(json);
                            }

                            if (resp.has("forward")) {
                                String forwardId = resp.getString("forward");
                                BotNode xnode = this.flow.getBotNode(forwardId);
                                this.state.setState(userid, xnode.getId());

                                tresponseList.addAll(this.getMessageFromNode(userid, xnode));

                                if (!xnode.needsUserInput() && xnode.hasDirectNextNode()) {
                                    tresponseList.addAll(this.getAllMessagesToSend(userid, xnode));
                                }
                                return tresponseList;
                            }

                            if (resp.has("key")) {
                                String val = resp.getString("key");
                                nextNode = nextNodeObject.has(val) ? nextNodeObject.getString(val) : null;
                            }

                            BotNode tnext = null;

                            if (nextNode != null && !nextNode.trim().isEmpty()) {
                                tnext = this.flow.getBotNode(nextNode);

                            } else { // We are end of options send the fallback
                                if (!this.history.checkRetryAttempts(userid)) { //Not all retry attempts are exhausted
                                    tnext = node;
                                } else {
                                    nextNode = node.getFallBackNode();
                                    tnext = this.flow.getBotNode(nextNode);
                                }
                            }

                            this.state.setState(userid, tnext.getId());
                            tresponseList.addAll(this.getMessageFromNode(userid, tnext));

                            if (!tnext.needsUserInput() && tnext.hasDirectNextNode()) {
                                tresponseList.addAll(this.getAllMessagesToSend(userid, tnext));
                            }

                            if (variable != null && !variable.trim().isEmpty()) {
                                this.memory.save(userid, variable, userInput);
                            }
                            return tresponseList;
                        } catch (Exception e) {
                            String fallback = node.getFallBackNode();
                            this.state.setState(userid, fallback);
                            return this.getMessageFromNode(userid, this.flow.getBotNode(fallback));
                        }
                    }
                // Every validation is evaluated, with no early exit, and each match with a
                // non-blank success node sets match. A later matching validation overwrites the
                // nextNode chosen by an earlier one.
                case SIMPLE:
                    //Check if all the conditions are satisfied
                    boolean match = false;
                    try {

                        for (BotValidation validation : validations) {

                            String svariable = validation.getVariable();

                            if (svariable == null || svariable.trim().isEmpty()) {
                                // Without its own variable, a validation stores the input under
                                // the node's name, or under its id when the name is empty.
                                // Validations on the same node therefore share one entry.
                                svariable = node.getName().isEmpty() ? node.getId() : node.getName();

                            }
                            if (svariable != null && !svariable.trim().isEmpty()) {
                                this.memory.save(userid, svariable, userInput);
                            }

                            Condition condition = validation.getCondition();

                            String value = validation.getValue();

                            switch (condition) {
                                case EQUALS:
                                    // Compares the value just saved, read back from memory, with
                                    // the configured value. EQUALS and NOT_EQUALS are
                                    // case-sensitive.
                                    if (this.memory.load(userid, svariable).equals(value)) {
                                        nextNode = validation.getSuccessNode();
                                        if (nextNode != null && !nextNode.trim().isEmpty()) {
                                            match = true;
                                        }
                                    }
                                    break;
                                case NOT_EQUALS:
                                    if (!this.memory.load(userid, svariable).equals(value)) {
                                        nextNode = validation.getSuccessNode();
                                        if (nextNode != null && !nextNode.trim().isEmpty()) {
                                            match = true;
                                        }
                                    }
                                    break;
                                case CONTAINS:
                                    if (this.memory.load(userid, svariable).contains(value)) {
                                        nextNode = validation.getSuccessNode();
                                        if (nextNode != null && !nextNode.trim().isEmpty()) {
                                            match = true;
                                        }
                                    }
                                    break;
                                case PATTERN:
                                    // String.matches needs the whole input to match the pattern.
                                    // For example, "\\d+" accepts "42" but rejects "a42". An
                                    // invalid pattern throws, and the catch below moves the user
                                    // to the fallback.
                                    if (this.memory.load(userid, svariable).matches(value)) {
                                        nextNode = validation.getSuccessNode();
                                        if (nextNode != null && !nextNode.trim().isEmpty()) {
                                            match = true;
                                        }
                                    }
                                    break;
                            }

                        }

                        // With no match, a true result from checkRetryAttempts sends the fallback
                        // and resets the retry counter. A false result sends the same node again.
                        if (!match) {
                            if (this.history.checkRetryAttempts(userid)) { //Go to fallback and reset the retry counter
                                nextNode = node.getFallBackNode();
                                this.history.resetRetryCounter(userid);
                            } else {
                                nextNode = node.getId();
                            }
                        }

                        // The looked-up node, not the raw id string, supplies the id stored as the
                        // user's state.
                        BotNode snext = this.flow.getBotNode(nextNode);

                        List<JSONObject> sresponseList = new ArrayList<JSONObject>();

                        this.state.setState(userid, snext.getId());

                        sresponseList.addAll(this.getMessageFromNode(userid, snext));
                        if (!snext.needsUserInput() && snext.hasDirectNextNode()) {
                            sresponseList.addAll(this.getAllMessagesToSend(userid, snext));
                        }
                        return sresponseList;

                    } catch (Exception e) {
                        // Any failure in the checks, the lookups or the message building lands
                        // here and sends the node's fallback.
                        String fallback = node.getFallBackNode();
                        this.state.setState(userid, fallback);
                        return this.getMessageFromNode(userid, this.flow.getBotNode(fallback));
                    }
                // Any other validation type leaves the switch and sends the current node again.
                default:
                    break;
            }

        }

        // Reached with no validations, or a type no strategy handles: the current node is sent
        // again.
        return this.getMessageFromNode(userid, node);

    }
}
