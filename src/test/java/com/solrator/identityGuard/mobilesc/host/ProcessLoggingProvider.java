package com.solrator.identityGuard.mobilesc.host;

import org.tinylog.Level;
import org.tinylog.configuration.Configuration;
import org.tinylog.core.TinylogLoggingProvider;
import org.tinylog.format.MessageFormatter;
import org.tinylog.provider.ContextProvider;
import org.tinylog.provider.LoggingProvider;

import java.lang.reflect.Field;
import java.util.Properties;

/**
 * tinylog as each process of a device has it. tinylog takes its configuration once per JVM,
 * where Robolectric runs many applications, so the app's logger set-up (LogManager) would only
 * ever reach the first one. This provider (named in the "tinylog.provider" system property) hands
 * every log call to a tinylog made from the configuration the current process has set; a new
 * process starts with none.
 */
public class ProcessLoggingProvider implements LoggingProvider {

    private static LoggingProvider current;

    /**
     * Closes the previous process's log files; the configuration starts again from the system
     * properties.
     */
    static synchronized void newProcess() throws ReflectiveOperationException, InterruptedException {
        if (current != null) {
            current.shutdown();
            current = null;
        }
        Field properties = Configuration.class.getDeclaredField("properties");
        Field frozen = Configuration.class.getDeclaredField("frozen");
        properties.setAccessible(true);
        frozen.setAccessible(true);
        ((Properties) properties.get(null)).clear();
        Configuration.mergeSystemProperties((Properties) properties.get(null));
        frozen.setBoolean(null, false);
    }

    private static synchronized LoggingProvider current() {
        if (current == null) {
            current = new TinylogLoggingProvider();
        }
        return current;
    }

    /**
     * Whether the current process has set up its writers. Until it has, a log call (such as one
     * from a thread the previous process left running) is dropped, as taking the configuration
     * then would leave the process without its log files.
     */
    private static synchronized boolean configured() {
        if (current != null) {
            return true;
        }
        try {
            Field properties = Configuration.class.getDeclaredField("properties");
            properties.setAccessible(true);
            return ((Properties) properties.get(null)).stringPropertyNames().stream().anyMatch(key -> key.startsWith("writer"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Logger configuration not found", e);
        }
    }

    @Override
    public ContextProvider getContextProvider() {
        return current().getContextProvider();
    }

    /**
     * tinylog's Logger keeps the minimum level of the first process; each process's own levels
     * apply in log().
     */
    @Override
    public Level getMinimumLevel() {
        return Level.TRACE;
    }

    @Override
    public Level getMinimumLevel(String tag) {
        return Level.TRACE;
    }

    @Override
    public boolean isEnabled(int depth, String tag, Level level) {
        return configured() && current().isEnabled(depth + 1, tag, level);
    }

    @Override
    public boolean isEnabled(String loggerClassName, String tag, Level level) {
        return configured() && current().isEnabled(loggerClassName, tag, level);
    }

    @Override
    public void log(int depth, String tag, Level level, Throwable exception, MessageFormatter formatter, Object obj,
            Object... arguments) {
        if (configured()) {
            current().log(depth + 1, tag, level, exception, formatter, obj, arguments);
        }
    }

    @Override
    public void log(String loggerClassName, String tag, Level level, Throwable exception, MessageFormatter formatter,
            Object obj, Object... arguments) {
        if (configured()) {
            current().log(loggerClassName, tag, level, exception, formatter, obj, arguments);
        }
    }

    @Override
    public void shutdown() throws InterruptedException {
        current().shutdown();
    }
}
