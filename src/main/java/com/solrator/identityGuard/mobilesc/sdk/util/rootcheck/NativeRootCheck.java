package com.solrator.identityGuard.mobilesc.sdk.util.rootcheck;

import android.os.Build;

import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Mobile Smart Credential Android SDK
 * Native (app internal) device rooted status check utility
 */
public class NativeRootCheck {

    private static final String LOG_TAG = "NativeRootCheck";

    /**
     * Lazily created and not synchronized, so concurrent first calls can each build an instance.
     */
    private static NativeRootCheck instance = null;

    public static NativeRootCheck getInstance() {
        if (instance == null) {
            instance = new NativeRootCheck();
        }
        return instance;
    }

    /**
     * Runs the which-su command. Reports true only when the command could be started and printed
     * at least one line; null comes only from a failed exec.
     */
    private static boolean hasSuBinary() {
        SHELL_CMD shellCmd = SHELL_CMD.check_su_binary;
        ShellCommandRunner commandRunner = new ShellCommandRunner();
        ArrayList<String> result = commandRunner.run(shellCmd);
        return result != null && !result.isEmpty();
    }

    /**
     * Build.TAGS may be null on some builds, so it is checked before the substring search.
     */
    private static boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    /**
     * Probes fixed su and Superuser paths first, then an "su" entry in each PATH directory. Any
     * exception during probing counts as not found.
     */
    private static boolean hasSuFile() {
        try {
            //paths that may have su
            String[] paths = {"/system/app/Superuser.apk", "/system/app/SuperSU/SuperSU.apk", "/system/xbin/su", "/system/xbin/supolicy"};
            for (String path : paths) {
                if (new File(path).exists()) return true;
            }

            //next check in each of the PATH directories
            String[] pathDirs = getPathDirectories();
            if (pathDirs != null && pathDirs.length > 0) {
                for (String pathDir : pathDirs) {
                    // Without a trailing slash, a directory such as "/sbin" would become
                    // "/sbinsu".
                    if (!pathDir.endsWith("/")) {
                        pathDir = pathDir + "/";
                    }
                    String pathSu = pathDir + "su";
                    if (new File(pathSu).exists()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }

        return false;

    }

    /**
     * Returns null rather than an empty array when the variable is unset or empty; callers must
     * check for null.
     */
    private static String[] getPathDirectories() {
        String path = System.getenv("PATH");
        if (path != null && path.length() > 0) {
            return path.split(":");
        }
        return null;
    }


    /**
     * check different methods of identifying if device is rooted or not
     *
     * @return dev rooted true if device is rooted, false otherwise
     */
    public boolean isRooted() {
        // Every check runs even after one succeeds, so each positive result gets its own warning.
        boolean devRooted = false;
        if (hasTestKeys()) {
            ThreadLogger.logWarn(LOG_TAG, "device is not secure: build tags contain test-keys");
            devRooted = true;
        }
        if (hasSuFile()) {
            ThreadLogger.logWarn(LOG_TAG, "device is not secure: super-user file is accessible");
            devRooted = true;
        }
        if (hasSuBinary()) {
            ThreadLogger.logWarn(LOG_TAG, "device is not secure: device can run commands using escalated priviledges");
            devRooted = true;
        }

        return devRooted;
    }


    /**
     * Enum of shell commands and arguments used to look for the su binary.
     */
    private static enum SHELL_CMD {
        /**
         * Array form of exec, so the arguments are passed without shell parsing.
         */
        check_su_binary(new String[]{"/system/xbin/which", "su"});

        String[] command;

        SHELL_CMD(String[] command) {
            this.command = command;
        }
    }


    private static class ShellCommandRunner {
        /**
         * execute shell command and returns the lines it printed
         *
         * @param shellCmd command name
         * @return returns ArrayList<String> or returns null if command failed to execute, or returns empty ArrayList<String>
         * if it executed but there was no feedback from the shell command
         */
        public ArrayList<String> run(SHELL_CMD shellCmd) {
            // Returns null only when exec fails. Otherwise it returns the lines read so far,
            // possibly none; a read error ends collection without failing.
            Process process = null;
            try {
                process = Runtime.getRuntime().exec(shellCmd.command);
            } catch (Exception e) {

                return null;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            ArrayList<String> output = new ArrayList<String>();
            try {
                String line = "";
                while ((line = reader.readLine()) != null) {
                    output.add(line);
                }
            } catch (Exception e) {

            } finally {
                try {
                    reader.close();
                } catch (Exception e) {
                }
                process.destroy();
            }

            return output;
        }
    }//ShellCommandRunner

}
