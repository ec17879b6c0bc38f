package com.solrator.identityGuard.mobilesc.logger;

import java.io.File;
import java.util.Locale;

import org.tinylog.policies.Policy;

/**
 * Size-based rollover policy for tinylog whose limit can be changed while the app runs
 * (LogManager lowers it to force a new file when logs are cleared). The limit is shared by every
 * instance. tinylog has its own "dynamic" policy, so LogManager names this class in full.
 */
public class DynamicPolicy implements Policy {

    private static final long KB = 1024;
    private static final long MB = 1024 * KB;
    private static final long GB = 1024 * MB;

    private static volatile long maximum = 5 * MB;
    private long count;

    /**
     * @param maxSize limit such as "5mb", "1kb" or a plain number of bytes
     */
    public DynamicPolicy(String maxSize) {
        setMaximum(maxSize);
    }

    public static void setMaximum(String maxSize) {
        maximum = parse(maxSize);
    }

    @Override
    public boolean continueExistingFile(String path) {
        count = new File(path).length();
        return count <= maximum;
    }

    @Override
    public boolean continueCurrentFile(byte[] entry) {
        count += entry.length;
        return count <= maximum;
    }

    @Override
    public void reset() {
        count = 0;
    }

    private static long parse(String size) {
        String value = size.trim().toLowerCase(Locale.ROOT);
        if (value.endsWith("gb")) {
            return Long.parseLong(value.substring(0, value.length() - 2).trim()) * GB;
        } else if (value.endsWith("mb")) {
            return Long.parseLong(value.substring(0, value.length() - 2).trim()) * MB;
        } else if (value.endsWith("kb")) {
            return Long.parseLong(value.substring(0, value.length() - 2).trim()) * KB;
        } else if (value.endsWith("b")) {
            return Long.parseLong(value.substring(0, value.length() - 1).trim());
        }
        return Long.parseLong(value);
    }
}
