package com.norvatia.ziabb;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Runs macros as JavaScript functions in one Nashorn engine, so every loaded macro shares the same
 * global scope.
 */
public class BotJSHandler implements ObjectHandler {
    private static Logger logger = Logger.getLogger(BotJSHandler.class.getName());
    protected String codeDelimiter;
    protected ScriptEngine scriptEngine;

    public BotJSHandler() {
        // The lookup yields null when no Nashorn engine is available; call and load then only log
        // an error.
        scriptEngine = new ScriptEngineManager().getEngineByName("Nashorn");
        this.codeDelimiter = "\n";
    }

    /**
     * Call macro with arguments
     * @param bm BotMemory used
     * @param bs BotState used
     * @param name Name of macro
     * @param userid User id
     * @param args Arguments to be passed to macro, can be empty
     * @return Macro result, or null if error
     */
    @Override
    public String call(BotMemory bm, BotState bs, String name, String userid, String[] args) {
        String result = null;
        if (scriptEngine == null) {
            logger.severe("Cannot call macro " + name + " as no script engine was found for 'Nashorn'");
        } else {
            long startTime = System.currentTimeMillis();
            try {
                // Arguments are passed positionally as (bm, bs, args), matching the signature that
                // resolveFunctionCode generates; userid is not passed to the script.
                Invocable invocable = (Invocable) scriptEngine;
                Object value = invocable.invokeFunction(name, bm, bs, args);
                if (value != null) {
                    result = value.toString();
                }
                // Timing is measured only when FINE logging is on, though the message itself is
                // logged at SEVERE.
                if (logger.isLoggable(Level.FINE)) {
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    if (result == null) {
                        String log = "Returned null from macro '" + name + "' in " + elapsedTime + " ms";
                        logger.log(Level.SEVERE, log);
                    } else {
                        String log = "Returned " + result + " from macro '" + name + "' in " + elapsedTime + " ms";
                        logger.log(Level.SEVERE, log);
                    }
                }
            } catch (ScriptException e) {
                logger.log(Level.SEVERE, "Error invoking function for macro '" + name + "'", e);
            } catch (NoSuchMethodException e) {
                logger.log(Level.SEVERE, "Error invoking function for macro '" + name + "'", e);
            }
        }
        return result;
    }

    /**
     * Load macro
     * @param bm BotMemory to use
     * @param bs BotState to use
     * @param name Name of the macro
     * @param code Code of the macro
     */
    @Override
    public void load(BotMemory bm, BotState bs, String name, String[] code) {
        if (scriptEngine == null) {
            logger.severe("Cannot call macro " + name + " as no script engine was found for 'Nashorn'");
        } else {
            long startTime = System.currentTimeMillis();
            String function = resolveFunctionCode(name, code);
            try {
                // Evaluating the source defines a global function under the macro name; loading
                // the same name again replaces the earlier definition.
                scriptEngine.eval(function);
                if (logger.isLoggable(Level.FINE)) {
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    logger.log(Level.INFO, "Loaded code for macro '" + name + "' in " + elapsedTime + " ms");
                }
            } catch (ScriptException e) {
                logger.log(Level.SEVERE, "Error loading code for macro '" + name + "'", e);
            }
        }
    }

    /**
     * Resolve macro code into JavaScript function code
     * @param name Name of the macro, used as the function name
     * @param code Lines of the macro code
     * @return JavaScript function source, or null if no code is given
     */
    protected String resolveFunctionCode(String name, String[] code) {
        if (code == null) {
            return null; // No code defined
        }
        if (codeDelimiter == null) {
            codeDelimiter = ""; // No delimiter configured
        }
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < code.length; i++) {
            buf.append(code[i]);
            if (i < code.length - 1) {
                buf.append(codeDelimiter);
            }
        }
        // Wraps the lines in a function so args becomes a JavaScript array; for example name
        // "greet" with lines "a" and "b" gives a body of "a\nb".
        return String.format("function %s(bm,bs, args) {\n    args = Java.from(args);\n    %s\n}", name, buf.toString());
    }
}
