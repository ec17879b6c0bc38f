/*
 * Static wrapper over a tinylog TaggedLogger that puts the calling thread's id and the given tag
 * before each message. setTag must run before any log method, because each method calls through
 * the static logger that setTag creates.
 */
package com.solrator.identityGuard.mobilesc.sdk.util;

import org.tinylog.Logger;
import org.tinylog.TaggedLogger;

public class ThreadLogger {
    private static TaggedLogger logger;

    public static void setTag(String tag) {
        logger = Logger.tag(tag);
    }

    /**
     * Tag and msg are passed as arguments, so any braces inside msg are printed as they are.
     */
    public static void logDebug(String tag, String msg) {
        logger.debug("thread {}:{}:  {}", Thread.currentThread().getId(), tag, msg);
    }

    public static void logDebugArgs(String tag, String msg, Object... args) {
        // Only the thread prefix goes through String.format. Tag and msg are joined into the
        // format text, so the {} placeholders in msg are filled from args in order.
        logger.debug(String.format("thread %s:", Thread.currentThread().getId()) + tag + ":  " + msg, args);
    }

    public static void logInfo(String tag, String msg) {
        logger.info("thread {}:{}:  {}", Thread.currentThread().getId(), tag, msg);
    }

    public static void logInfoArgs(String tag, String msg, Object... args) {
        logger.info(String.format("thread %s:", Thread.currentThread().getId()) + tag + ":  " + msg, args);
    }

    public static void logError(String tag, String msg) {
        logger.error("thread {}:{}:  {}", Thread.currentThread().getId(), tag, msg);
    }

    public static void logErrorArgs(String tag, String msg, Object... args) {
        logger.error(String.format("thread %s:", Thread.currentThread().getId()) + tag + ":  " + msg, args);
    }

    public static void logErrorWithThrowable(Throwable throwable, String tag, String msg) {
        // A null throwable falls back to a plain error entry with no stack trace.
        if (throwable == null) {
            logger.error("thread {}:{}:  {}", Thread.currentThread().getId(), tag, msg);
        } else {
            logger.error(throwable, "thread {}:{}  {}", Thread.currentThread().getId(), tag, msg);
        }

    }

    public static void logErrorWithThrowableArgs(Throwable throwable, String tag, String msg, Object... args) {
        if (throwable == null) {
            logger.error(String.format("thread %s:", Thread.currentThread().getId()) + tag + ":  " + msg, args);
        } else {
            logger.error(throwable, String.format("thread %s:", Thread.currentThread().getId()) + tag + ":  " + msg, args);
        }
    }

    public static void logWarn(String tag, String msg) {
        logger.warn("thread {}:{}:  {}", Thread.currentThread().getId(), tag, msg);
    }

    public static void logWarnArgs(String tag, String msg, Object... args) {
        logger.warn(String.format("thread %s:", Thread.currentThread().getId()) + tag + ":  " + msg, args);
    }
}
