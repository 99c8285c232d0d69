/*
 * Drives Bot end to end through BotBuilder definitions written as JSON text blocks, with memory
 * and state held in per-instance HashMaps so each test can read or overwrite them directly. The
 * build helper registers Sub under the name "sub" for java-type validations, slash commands and
 * conditions, while the javaclass type names the same class by its binary name. say sends one
 * input as user U and flattens the reply's messages to strings. Tests often call state.setState to
 * jump straight to a node before answering, and node ids come back scoped as botId:::id.
 */
package com.norvatia.ziabb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norvatia.ziabb.bot.BotBuilder;
import com.norvatia.ziabb.builder.bot.iotypes.DynamicBotOptions;
import com.norvatia.ziabb.utils.BotException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BotTest {

    /**
     * The only user; every answer and every state or memory check uses it.
     */
    private static final String U = "u1";

    /**
     * JUnit 4 makes a new instance for each test method, so these maps start empty in every test;
     * tests also read them directly to check what Bot stored or cleared.
     */
    private final Map<String, Map<String, String>> mem = new HashMap<>();
    private final Map<String, String> states = new HashMap<>();

    private final BotMemory memory = new BotMemory() {
        public void clear(String userid) { mem.remove(userid); }
        // computeIfAbsent keeps the created map, so the save methods write into stored memory;
        // clear removes the whole entry, which clearForgetsHistoryMemoryAndState checks through
        // mem.get(U).
        public Map<String, String> load(String userid) { return mem.computeIfAbsent(userid, k -> new HashMap<>()); }
        public String load(String userid, String key) { return load(userid).get(key); }
        public void save(String userid, Map<String, String> values) { load(userid).putAll(values); }
        public void save(String userid, String key, String value) { load(userid).put(key, value); }
    };

    private final BotState state = new BotState() {
        public void clear(String userid) { states.remove(userid); }
        // An unknown user reads as "0"; anEndNodeStartsTheConversationOver expects this value
        // again once an end node is reached.
        public String getState(String userid) { return states.getOrDefault(userid, "0"); }
        public void setState(String userid, String s) { states.put(userid, s); }
    };

    /** A caller's subroutine: registered by name, or named as a Java class in the definition. */
    public static class Sub implements BotSubRoutine {
        /**
         * Keyword "fail" throws, which the tests expect to send the user to the node's fallback.
         * "list" replies with a one-item list of the input, any other keyword with the text "Hi "
         * plus the input. A key is added unless the input is "no": "ok" for lists, the input
         * itself otherwise. Example: keyword "text", input "Ann" gives {"text": "Hi Ann", "key":
         * "Ann"}, which matches nextNode {"Ann": "done"}; input "no" gives only the text, so the
         * question is asked again.
         */
        public JSONObject reply(BotMemory bm, BotState bs, String userid, String input, String keyword) throws BotException {
            if (keyword.equals("fail")) {
                throw new BotException("no");
            }
            JSONObject r = keyword.equals("list") ? new JSONObject().put("list", new JSONArray().put(input))
                    : new JSONObject().put("text", "Hi " + input);
            return input.equals("no") ? r : r.put("key", keyword.equals("list") ? "ok" : input);
        }

        /**
         * Command "cls" answers with its argument as a one-item list, any other command with the
         * argument as text; "/Echo hi" therefore shows "hi".
         */
        public JSONObject slashCommand(BotMemory bm, BotState bs, String userid, String argument, String command, String forward) {
            return command.equals("cls") ? new JSONObject().put("list", new JSONArray().put(argument))
                    : new JSONObject().put("text", argument);
        }

        /**
         * Allows the node or section when no fallback is passed, and otherwise forwards to that
         * fallback.
         */
        public JSONObject nodeValidator(BotMemory bm, BotState bs, String userid, String name, String id, String nodeFallback, String fallback, String next) {
            return fallback == null ? new JSONObject().put("allow", true) : new JSONObject().put("forward", fallback);
        }
    }

    /**
     * Each test builds its own Bot over the shared memory and state maps and registers Sub as
     * "sub" on it after building.
     */
    private Bot build(String json) {
        Bot bot = BotBuilder.fromJSON(new JSONObject(json)).build(memory, state);
        bot.addSubRoutine("sub", new Sub());
        return bot;
    }

    /** The text of each message, its list for a list, or its type when it has neither. */
    private List<String> say(Bot bot, String input) throws Exception {
        return texts(bot.answer(U, input));
    }

    /**
     * Picks text first, then list, then type. A list is shown through List.toString, so ["a", "b"]
     * becomes "[a, b]", and an options message, which has neither text nor list, shows as its
     * type, "input".
     */
    private static List<String> texts(JSONObject reply) {
        List<String> out = new ArrayList<>();
        for (Object o : reply.getJSONArray("messages")) {
            JSONObject m = (JSONObject) o;
            out.add(m.has("text") ? m.getString("text") : m.has("list") ? m.getJSONArray("list").toList().toString() : m.getString("type"));
        }
        return out;
    }

    @Test
    public void buildsNodesSlashCommandsMacrosAndRetryFromJSON() {
        // Two validations with successes c and d give node a two next nodes in that order, both
        // prefixed with the bot id.
        Bot bot = build("""
            {"botId": "b", "startNode": "a", "retry": 4, "js": {"m": "return 'M' + args[0];"},
             "slash": [{"name": "h", "type": "js", "value": "m"}, {"name": "help", "value": "sub"}],
             "nodes": [{"id": "a", "sections": [{"type": "text", "text": "A"}],
                        "validations": [{"success": "c"}, {"success": "d"}]}]}
            """);
        assertEquals(Arrays.asList("b:::c", "b:::d"), bot.getFlow().getNextNode("b:::a"));
        // The test expects "help" first although it is defined second.
        assertEquals("help", bot.getSlashCommands().get(0).getName());
        assertEquals(4, bot.getHistory().getMaxRetry());
        // Macro m returns 'M' + args[0]; called with {"x"} it gives "Mx".
        assertEquals("Mx", bot.getJsHandler().call(memory, state, "m", U, new String[]{"x"}));
    }

    @Test
    public void mergesSubBotsWithScopedNodesAndMacrosAndListsEachNodeOnce() throws Exception {
        // Node a's nextNode is already scoped as sub:::s and so leads into the second bot. Node s
        // validates with macro m, which only the main bot defines, and the test expects it to run
        // there.
        Map<String, JSONObject> bots = new HashMap<>();
        bots.put("main", new JSONObject("""
            {"botId": "main", "startNode": "a", "js": {"m": "return JSON.stringify({key: 'ok'});"},
             "nodes": [{"id": "a", "nextNode": "sub:::s", "sections": [{"type": "text", "text": "A"}]}]}
            """));
        bots.put("sub", new JSONObject("""
            {"botId": "sub", "js": {"n": "return '';"},
             "nodes": [{"id": "s", "sections": [{"type": "input", "text": "S?"}],
                        "validations": [{"type": "js", "value": "m", "nextNode": {"ok": "t"}}]},
                       {"id": "t", "sections": [{"type": "text", "text": "T"}]}]}
            """));
        BotBuilder builder = BotBuilder.fromJSONList(bots, "main");
        Bot bot = builder.build(memory, state);
        // The first input shows the start node A, follows nextNode into the sub-bot's input node
        // and stops there.
        assertEquals(Arrays.asList("A", "S?"), say(bot, "hi"));
        // Macro m returns key "ok", and the nextNode map sends "ok" to t, so any answer reaches T.
        assertEquals(Arrays.asList("T"), say(bot, "x"));
        // Three nodes, a, s and t, each counted once both in the builder and in the exported
        // definition.
        assertEquals(3, builder.getBotNodes().size());
        assertEquals(3, builder.toJSON().getJSONArray("nodes").length());
        assertEquals(Arrays.asList("sub:::s"), bot.getFlow().getNextNode("main:::a"));
        assertTrue(builder.getJsSubroutine().has("n"));
    }

    @Test
    public void exportsTheDefinition() {
        // Export writes botName as projectName and keeps startNode unscoped, while node ids and
        // validation targets come out with the b::: prefix.
        JSONObject out = BotBuilder.fromJSON(new JSONObject("""
            {"botId": "b", "botName": "Demo", "startNode": "a",
             "nodes": [{"id": "a", "sections": [{"type": "text", "text": "A"}], "validations": [{"value": "y", "success": "c"}]}]}
            """)).toJSON();
        assertEquals("Demo", out.getString("projectName"));
        assertEquals("a", out.getString("startNode"));
        JSONObject node = out.getJSONArray("nodes").getJSONObject(0);
        assertEquals("b:::a", node.getString("id"));
        assertEquals("A", node.getJSONArray("sections").getJSONObject(0).getString("text"));
        assertEquals("b:::c", node.getJSONArray("validations").getJSONObject(0).getString("success"));
    }

    @Test
    public void startSendsEverySectionTypeAlongTheChain() throws Exception {
        // The first node holds five display sections and chains to a node of five input-style
        // sections, so one answer carries all ten messages. The assertion maps input to text,
        // number to number, textarea to textarea, single to radio and multi to checkbox.
        Bot bot = build("""
            {"botId": "b", "startNode": "show", "nodes": [
              {"id": "show", "nextNode": "form", "timeout": 5, "sections": [{"type": "text", "text": "Hi"},
                {"type": "image", "imgURL": "i.png"}, {"type": "carousel", "carousel": [{"imgURL": "1.png"}, {"imgURL": "2.png"}]},
                {"type": "gif", "imgURL": "g.gif"}, {"type": "video", "videoURL": "v.mp4"}]},
              {"id": "form", "sections": [{"type": "input", "text": "Name?"}, {"type": "number", "text": "Age?"},
                {"type": "textarea", "text": "Bio?"}, {"type": "single", "title": "One", "options": [{"id": "x", "text": "X"}]},
                {"type": "multi", "title": "Many", "options": [{"id": "y", "text": "Y"}]}]}]}
            """);
        JSONArray messages = bot.answer(U, "hi").getJSONArray("messages");
        List<String> types = new ArrayList<>();
        for (Object o : messages) {
            JSONObject m = (JSONObject) o;
            types.add(m.getString("type") + (m.has("inputType") ? ":" + m.getString("inputType") : ""));
        }
        assertEquals(Arrays.asList("text", "image", "carousel", "gif", "video", "input:text", "input:number",
                "input:textarea", "input:radio", "input:checkbox"), types);
        // The node's timeout travels on its first message.
        assertEquals(5, messages.getJSONObject(0).getLong("timeout"));
        assertEquals("2.png", messages.getJSONObject(2).getJSONArray("carousel").getJSONObject(1).getString("imgURL"));
        assertEquals("v.mp4", messages.getJSONObject(4).getString("videoURL"));
        assertEquals("X", messages.getJSONObject(8).getJSONArray("options").getJSONObject(0).getString("text"));
        assertEquals("Many", messages.getJSONObject(9).getString("title"));
        // The walk ends on the node holding the inputs, which becomes the user's state.
        assertEquals("b:::form", state.getState(U));
    }

    @Test
    public void simpleValidationsPickTheNextNodeAndFallBackWhenRetriesRunOut() throws Exception {
        // With retry 2, the first failed answer repeats the question and the second goes to
        // fallback f.
        Bot bot = build("""
            {"botId": "b", "startNode": "q", "retry": 2, "nodes": [
              {"id": "q", "fallback": "f", "sections": [{"type": "input", "text": "Q?"}], "validations": [
                {"condition": "!=", "value": "x", "success": "ne"}, {"condition": "=", "value": "yes", "success": "eq"},
                {"condition": "contains", "value": "maybe", "success": "has"}, {"condition": "pattern", "value": "[0-9]+", "success": "num"}]},
              {"id": "ne", "sections": [{"type": "text", "text": "NE"}]}, {"id": "eq", "sections": [{"type": "text", "text": "EQ"}]},
              {"id": "has", "sections": [{"type": "text", "text": "HAS"}]}, {"id": "num", "sections": [{"type": "text", "text": "NUM"}]},
              {"id": "f", "sections": [{"type": "text", "text": "F"}]}]}
            """);
        assertEquals(Arrays.asList("Q?"), say(bot, "hi"));
        // "x" fails all four rules: it equals x, is not yes, holds no maybe and no digits.
        assertEquals(Arrays.asList("Q?"), say(bot, "x"));
        assertEquals(Arrays.asList("F"), say(bot, "x"));
        // Each of these answers also matches "!=" x, yet the test expects the =, contains and
        // pattern rules to win over it even though it is listed first; only "other", which matches
        // nothing else, reaches NE.
        String[][] cases = {{"yes", "EQ"}, {"so maybe", "HAS"}, {"42", "NUM"}, {"other", "NE"}};
        for (String[] c : cases) {
            // A matching answer moves the state to the target node, so each case starts again from
            // q.
            state.setState(U, "b:::q");
            assertEquals(Arrays.asList(c[1]), say(bot, c[0]));
        }
    }

    @Test
    public void retriesCountTheSameForAQuestionReachedByAChainOrAValidation() throws Exception {
        // With retry 3, two failed answers repeat the question and the third goes to the fallback.
        // The test checks the same count for q, reached through a chain from a, and for r, reached
        // by a validation from q.
        Bot bot = build("""
            {"botId": "b", "startNode": "a", "retry": 3, "nodes": [
              {"id": "a", "nextNode": "q", "sections": [{"type": "text", "text": "A"}]},
              {"id": "q", "fallback": "f", "sections": [{"type": "input", "text": "Q?"}], "validations": [{"value": "go", "success": "r"}]},
              {"id": "r", "fallback": "f", "sections": [{"type": "input", "text": "R?"}], "validations": [{"value": "ok", "success": "f"}]},
              {"id": "f", "sections": [{"type": "text", "text": "F"}]}]}
            """);
        assertEquals(Arrays.asList("A", "Q?"), say(bot, "hi"));
        assertEquals(Arrays.asList("Q?"), say(bot, "no"));
        assertEquals(Arrays.asList("Q?"), say(bot, "no"));
        assertEquals(Arrays.asList("F"), say(bot, "no"));
        // Jumps back to q after the fallback so that the next answer reaches r through q's
        // validation.
        state.setState(U, "b:::q");
        assertEquals(Arrays.asList("R?"), say(bot, "go"));
        assertEquals(Arrays.asList("R?"), say(bot, "no"));
        assertEquals(Arrays.asList("R?"), say(bot, "no"));
        assertEquals(Arrays.asList("F"), say(bot, "no"));
    }

    @Test
    public void theWalkStopsAtAQuestionAndANextNodeValidationMovesOnWithAnyAnswer() throws Exception {
        // Node q stops the walk because it asks for input, even though it has its own nextNode.
        // The nextnode validation accepts any answer, and the input section's variable stores that
        // answer in memory under "name".
        Bot bot = build("""
            {"botId": "b", "startNode": "a", "nodes": [
              {"id": "a", "nextNode": "q", "sections": [{"type": "text", "text": "A"}]},
              {"id": "q", "nextNode": "t", "sections": [{"type": "input", "text": "Name?", "variable": "name"}],
               "validations": [{"type": "nextnode", "success": "t"}]},
              {"id": "t", "sections": [{"type": "text", "text": "Thanks"}]}]}
            """);
        assertEquals(Arrays.asList("A", "Name?"), say(bot, "hi"));
        assertEquals("b:::q", state.getState(U));
        assertEquals(Arrays.asList("Thanks"), say(bot, "Bob"));
        assertEquals("Bob", memory.load(U, "name"));
    }

    @Test
    public void externalValidationsReplyWithTextListKeyOrForwardAndFailToTheFallback() throws Exception {
        // Each node validates through one kind of external code. The java and javaclass replies
        // carry a key that picks from the nextNode map by unscoped id, while the js macro's
        // forward must name the scoped id b:::done. The bad node's Sub throws, and the test
        // expects fallback f.
        Bot bot = build("""
            {"botId": "b", "startNode": "jv", "js": {"fwd": "return JSON.stringify({forward: 'b:::done'});"}, "nodes": [
              {"id": "jv", "fallback": "f", "sections": [{"type": "input", "text": "J?"}],
               "validations": [{"type": "java", "value": "sub", "keyword": "text", "nextNode": {"Ann": "done"}}]},
              {"id": "jc", "fallback": "f", "sections": [{"type": "input", "text": "C?"}],
               "validations": [{"type": "javaclass", "value": "com.norvatia.ziabb.BotTest$Sub", "keyword": "list", "nextNode": {"ok": "done"}}]},
              {"id": "js", "fallback": "f", "sections": [{"type": "input", "text": "S?"}], "validations": [{"type": "js", "value": "fwd"}]},
              {"id": "bad", "fallback": "f", "sections": [{"type": "input", "text": "B?"}], "validations": [{"type": "java", "value": "sub", "keyword": "fail"}]},
              {"id": "done", "sections": [{"type": "text", "text": "Done"}]}, {"id": "f", "sections": [{"type": "text", "text": "F"}]}]}
            """);
        assertEquals(Arrays.asList("J?"), say(bot, "hi"));
        // Sub's text reply is shown before the node that its key "Ann" selects.
        assertEquals(Arrays.asList("Hi Ann", "Done"), say(bot, "Ann"));
        state.setState(U, "b:::jc");
        // Keyword "list" gives list ["x"] and key "ok".
        assertEquals(Arrays.asList("[x]", "Done"), say(bot, "x"));
        state.setState(U, "b:::js");
        // A forward shows its target node without any text of its own and leaves the user there.
        assertEquals(Arrays.asList("Done"), say(bot, "y"));
        assertEquals("b:::done", state.getState(U));
        state.setState(U, "b:::bad");
        assertEquals(Arrays.asList("F"), say(bot, "z"));
        assertEquals("b:::f", state.getState(U));
    }

    @Test
    public void anExternalReplyWithoutAKeyIsShownThenTheQuestionIsAskedAgainUntilTheFallback() throws Exception {
        // Uses retry 2 again. Macro v answers with key ok only when args[1] is "ok"; any other
        // answer gets just a text, which is shown before the question is repeated, and the second
        // such failure goes to fallback F instead.
        Bot bot = build("""
            {"botId": "g", "startNode": "q", "retry": 2,
             "js": {"v": "return JSON.stringify(args[1] == 'ok' ? {key: 'ok'} : {text: 'bad'});"}, "nodes": [
              {"id": "q", "fallback": "F", "sections": [{"type": "input", "text": "Q?"}],
               "validations": [{"type": "js", "value": "v", "nextNode": {"ok": "done"}}]},
              {"id": "jv", "fallback": "F", "sections": [{"type": "input", "text": "J?"}], "validations": [{"type": "java", "value": "sub", "keyword": "text"}]},
              {"id": "jc", "fallback": "F", "sections": [{"type": "input", "text": "C?"}],
               "validations": [{"type": "javaclass", "value": "com.norvatia.ziabb.BotTest$Sub", "keyword": "list"}]},
              {"id": "F", "sections": [{"type": "input", "text": "FALLBACK?"}], "validations": [{"type": "nextnode", "success": "done"}]},
              {"id": "done", "endNode": true, "sections": [{"type": "text", "text": "DONE"}]}]}
            """);
        assertEquals(Arrays.asList("Q?"), say(bot, "hi"));
        assertEquals(Arrays.asList("bad", "Q?"), say(bot, "no"));
        // A reply without a key keeps the user on the question.
        assertEquals("g:::q", state.getState(U));
        assertEquals(Arrays.asList("bad", "FALLBACK?"), say(bot, "no"));
        assertEquals("g:::F", state.getState(U));
        // F's nextnode validation takes any answer to done.
        assertEquals(Arrays.asList("DONE"), say(bot, "no"));
        state.setState(U, "g:::jv");
        // Sub adds no key for input "no", so its text is shown and J? is asked again; the same
        // holds for the list reply of the javaclass node.
        assertEquals(Arrays.asList("Hi no", "J?"), say(bot, "no"));
        state.setState(U, "g:::jc");
        assertEquals(Arrays.asList("[no]", "C?"), say(bot, "no"));
    }

    @Test
    public void slashCommandsRunFromAnyNodeWhateverTheirCase() throws Exception {
        // Defines three slash commands, one per kind of code. Node q's only validation is "never",
        // so the state staying at q shows that the java and javaclass commands do not move the
        // user, while the js command's forward does.
        Bot bot = build("""
            {"botId": "b", "startNode": "q", "js": {"go": "return JSON.stringify({forward: 'b:::' + args[1]});"},
             "slash": [{"name": "echo", "type": "java", "value": "sub"},
                       {"name": "cls", "type": "javaclass", "value": "com.norvatia.ziabb.BotTest$Sub"},
                       {"name": "go", "type": "js", "value": "go"}],
             "nodes": [{"id": "q", "sections": [{"type": "input", "text": "Q?"}], "validations": [{"value": "never", "success": "t"}]},
                       {"id": "t", "sections": [{"type": "text", "text": "T"}]}]}
            """);
        // Puts the user on q first.
        say(bot, "hi");
        // The command name matches "echo" whatever its case; Sub.slashCommand returns the argument
        // "hi" as text.
        assertEquals(Arrays.asList("hi"), say(bot, "/Echo hi"));
        assertEquals(Arrays.asList("[abc]"), say(bot, "/cls abc"));
        assertEquals("b:::q", state.getState(U));
        // Macro go builds its forward from args[1], here "t", giving b:::t.
        assertEquals(Arrays.asList("T"), say(bot, "/go t"));
        assertEquals("b:::t", state.getState(U));
    }

    @Test
    public void sectionConditionsAllowHideOrForwardEachSection() throws Exception {
        // Macro hide returns an empty object, and the test expects its section to be left out. The
        // java condition goes to Sub.nodeValidator, which allows when it gets no fallback,
        // matching the expectation that "Member" shows. Node m has a node-level condition whose
        // macro forwards, and the test expects the user to land on o, the condition's fallback,
        // without m's own section being shown.
        Bot bot = build("""
            {"botId": "b", "startNode": "n", "js": {"hide": "return '{}';", "fwd": "return JSON.stringify({forward: args[3]});"}, "nodes": [
              {"id": "n", "sections": [{"type": "text", "text": "Hello"},
                {"type": "text", "text": "VIP offer", "condition": [{"type": "js", "value": "hide"}]},
                {"type": "text", "text": "Member", "condition": [{"type": "java", "value": "sub"}]},
                {"type": "input", "text": "Go?"}], "validations": [{"type": "nextnode", "success": "m"}]},
              {"id": "m", "condition": [{"type": "js", "value": "fwd", "fallback": "o"}], "sections": [{"type": "text", "text": "Skipped"}]},
              {"id": "o", "sections": [{"type": "input", "text": "O?"}]}]}
            """);
        assertEquals(Arrays.asList("Hello", "Member", "Go?"), say(bot, "hi"));
        // "x" takes n's nextnode validation into m, whose condition forwards before "Skipped" is
        // sent.
        assertEquals(Arrays.asList("O?"), say(bot, "x"));
        assertEquals("b:::o", state.getState(U));
    }

    @Test
    public void aSectionForwardHoldsOnTheStartNodeAndInAChain() throws Exception {
        // A section condition on hello forwards to g:::menu, and the test expects that to win over
        // hello's nextNode and its nextnode validation, both pointing at other.
        String rest = """
            "js": {"fw": "return JSON.stringify({forward: 'g:::menu'});"}, "nodes": [
              {"id": "a", "nextNode": "hello", "sections": [{"type": "text", "text": "A"}]},
              {"id": "hello", "nextNode": "other", "sections": [{"type": "text", "text": "Hello", "condition": [{"type": "js", "value": "fw"}]}],
               "validations": [{"type": "nextnode", "success": "other"}]},
              {"id": "menu", "sections": [{"type": "input", "text": "Menu?"}], "validations": [{"value": "x", "success": "done"}]},
              {"id": "other", "endNode": true, "sections": [{"type": "text", "text": "OTHER"}]},
              {"id": "done", "endNode": true, "sections": [{"type": "text", "text": "DONE"}]}]}
            """;
        // The same definition runs with hello as the start node and with hello reached from a by a
        // chain; in both, the reply ends with Menu? and the user waits on menu.
        for (String start : new String[]{"hello", "a"}) {
            Bot bot = build("{\"botId\": \"g\", \"startNode\": \"" + start + "\", " + rest);
            List<String> reply = say(bot, "hi");
            assertEquals("Menu?", reply.get(reply.size() - 1));
            assertEquals("g:::menu", state.getState(U));
            assertEquals(Arrays.asList("DONE"), say(bot, "x"));
        }
    }

    @Test
    public void dynamicSectionsComeFromTheCallersOptions() throws Exception {
        Bot bot = build("""
            {"botId": "b", "startNode": "s", "nodes": [
              {"id": "s", "sections": [{"type": "input", "text": "Go?"}], "validations": [{"type": "nextnode", "success": "d"}]},
              {"id": "d", "sections": [{"type": "dynamic", "variable": "t"}, {"type": "dynamic", "variable": "l"},
                {"type": "dynamic", "variable": "o"}, {"type": "dynamic", "variable": "f"}]},
              {"id": "e", "sections": [{"type": "input", "text": "E?"}]}]}
            """);
        // org.json parses these replies and accepts unquoted keys and single quotes. One tag each
        // gives a text, a list, an options block, and a text that carries a forward to b:::e.
        Map<String, String> sections = Map.of("t", "{type: 'text', text: 'Dyn'}", "l", "{type: 'list', list: ['a', 'b']}",
                "o", "{type: 'options', options: [{id: '1', text: 'One'}]}", "f", "{type: 'text', text: 'Off', forward: 'b:::e'}");
        // Set after build and before any answer reaches node d. isMultiselect returning true turns
        // the options into checkbox input, and getTitle supplies their title.
        bot.setDynaOptions(new DynamicBotOptions() {
            public JSONObject getDynamicSections(String userId, BotMemory bm, BotState bs, String tag) {
                return new JSONObject(sections.get(tag));
            }

            public boolean isMultiselect(String userId, BotMemory bm, BotState bs, String tag) {
                return true;
            }

            public String getTitle(String userId, BotMemory bm, BotState bs, String tag) {
                return "Pick " + tag;
            }
        });
        say(bot, "hi");
        JSONObject reply = bot.answer(U, "x");
        // The options message has neither text nor list, so texts shows its type, "input". After
        // "Off" the forward moves the user to e, whose question ends the reply.
        assertEquals(Arrays.asList("Dyn", "[a, b]", "input", "Off", "E?"), texts(reply));
        JSONObject options = reply.getJSONArray("messages").getJSONObject(2);
        assertEquals("Pick o", options.getString("title"));
        assertEquals("checkbox", options.getString("inputType"));
        assertEquals("b:::e", state.getState(U));
    }

    @Test
    public void anEndNodeStartsTheConversationOver() throws Exception {
        // Reaching the end node through a validation resets the state to "0", so the next input
        // starts from the start node again.
        Bot bot = build("""
            {"botId": "b", "startNode": "q", "nodes": [
              {"id": "q", "sections": [{"type": "input", "text": "Q?"}], "validations": [{"value": "bye", "success": "end"}]},
              {"id": "end", "endNode": true, "sections": [{"type": "text", "text": "Bye"}]}]}
            """);
        assertEquals(Arrays.asList("Q?"), say(bot, "hi"));
        assertEquals(Arrays.asList("Bye"), say(bot, "bye"));
        assertEquals("0", state.getState(U));
        assertEquals(Arrays.asList("Q?"), say(bot, "again"));
    }

    @Test
    public void anEndNodeInAChainLeavesTheScopedStartNode() throws Exception {
        // When the end node is reached by a chain from the start node, the test expects the state
        // to be the scoped start node g:::hello rather than "0", and the next input to show only
        // Hi.
        Bot bot = build("""
            {"botId": "g", "startNode": "hello", "nodes": [
              {"id": "hello", "nextNode": "bye", "sections": [{"type": "text", "text": "Hi"}]},
              {"id": "bye", "endNode": true, "sections": [{"type": "text", "text": "Bye"}]}]}
            """);
        assertEquals(Arrays.asList("Hi", "Bye"), say(bot, "hi"));
        assertEquals("g:::hello", state.getState(U));
        assertEquals(Arrays.asList("Hi"), say(bot, "again"));
    }

    @Test
    public void clearForgetsHistoryMemoryAndState() throws Exception {
        // The answer "x" is meant for variable v; clear must then leave no memory, state or
        // history entry for U.
        Bot bot = build("""
            {"botId": "b", "startNode": "q", "nodes": [{"id": "q", "sections": [{"type": "input", "text": "Q?", "variable": "v"}]}]}
            """);
        say(bot, "hi");
        say(bot, "x");
        bot.clear(U);
        // The history map has no entry left for U.
        assertNull(bot.getHistory().getHistory().get(U));
        assertTrue(mem.get(U) == null && states.get(U) == null);
        // After clear, the user starts again from the start node.
        assertEquals(Arrays.asList("Q?"), say(bot, "hi"));
    }

    @Test
    public void jsHandlerLoadsAndCallsAMacroWithMemoryStateAndArguments() {
        // The macro body is given as two strings, and the test expects bm, bs and args to be
        // visible in it. Called with {U, "!"}, args[0] is the user id used to read memory and
        // state, so the result is "Ada at b:::q!".
        BotJSHandler js = new BotJSHandler();
        memory.save(U, "name", "Ada");
        state.setState(U, "b:::q");
        js.load(memory, state, "hello", new String[]{"var u = args[0];", "return bm.load(u, 'name') + ' at ' + bs.getState(u) + args[1];"});
        assertEquals("Ada at b:::q!", js.call(memory, state, "hello", U, new String[]{U, "!"}));
    }
}
