package kd.bos.logging;

import java.util.regex.Matcher;

/** Stand-in for the host platform: a logger writing to standard error, "{}" replaced by the arguments. */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public boolean isInfoEnabled() {
        return true;
    }

    public void info(String message, Object... args) {
        for (Object arg : args) {
            message = message.replaceFirst("\\{}", Matcher.quoteReplacement(String.valueOf(arg)));
        }
        System.err.println("INFO " + name + " - " + message);
    }
}
