/*
 * Wires a bot to standard input and output for a single user id, "console". Two HashMaps stand
 * behind anonymous BotMemory and BotState implementations, so everything the bot remembers lasts
 * only for this run. The definition is read from the file named by the first argument, or from
 * example/bot.json, and built once. An empty message goes first so the bot's opening shows before
 * any typing, then each line read is echoed and answered until input ends.
 */
import com.norvatia.ziabb.Bot;
import com.norvatia.ziabb.BotMemory;
import com.norvatia.ziabb.BotState;
import com.norvatia.ziabb.bot.BotBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Runs a bot definition on the console: the caller's part, with memory and state kept in maps.
 * Each line read is one user message; each reply is printed as the JSON that Bot.answer returns.
 */
public class ConsoleBot {

    public static void main(String[] args) throws Exception {
        // Maps each user id to that user's key/value memory; each inner map is the one the
        // BotMemory methods read and write.
        Map<String, Map<String, String>> memories = new HashMap<>();
        Map<String, String> states = new HashMap<>();

        BotMemory memory = new BotMemory() {
            public void clear(String userid) {
                memories.remove(userid);
            }

            public Map<String, String> load(String userid) {
                // computeIfAbsent stores the new empty map, so both save methods write into the
                // kept map rather than a throwaway; a plain read also leaves an empty entry
                // behind.
                return memories.computeIfAbsent(userid, k -> new HashMap<>());
            }

            public String load(String userid, String key) {
                return load(userid).get(key);
            }

            public void save(String userid, Map<String, String> memory) {
                // putAll merges: keys absent from the given map keep their earlier values.
                load(userid).putAll(memory);
            }

            public void save(String userid, String key, String value) {
                load(userid).put(key, value);
            }
        };

        // "0" is the state of a user who has not started.
        BotState state = new BotState() {
            public void clear(String userid) {
                states.remove(userid);
            }

            public String getState(String userid) {
                return states.getOrDefault(userid, "0");
            }

            public void setState(String userid, String value) {
                states.put(userid, value);
            }
        };

        JSONObject definition = new JSONObject(Files.readString(Path.of(args.length > 0 ? args[0] : "example/bot.json")));
        Bot bot = BotBuilder.fromJSON(definition).build(memory, state);

        String user = "console";
        // The empty input makes the bot send its opening messages before the user has typed
        // anything.
        System.out.println(bot.answer(user, ""));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // readLine returns null at end of input, which ends the loop and with it the program.
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            System.out.println("> " + line);
            System.out.println(bot.answer(user, line));
        }
    }
}
