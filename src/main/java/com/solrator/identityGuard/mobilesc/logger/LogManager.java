package com.solrator.identityGuard.mobilesc.logger;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.solrator.identityGuard.mobilesc.R;
import com.solrator.identityGuard.mobilesc.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.ServiceLoader;

import org.tinylog.Level;
import org.tinylog.Logger;
import org.tinylog.configuration.Configuration;

/**
 * Helper methods for the app's log files
 */
public class LogManager {

    /**
     * {@link Logger} configuration set up.
     */
    public static void configureLogger(@NonNull Context context, @NonNull Level level) {
        // Delete the log file in the cache directory root
        Utils.deleteFile(new File(context.getCacheDir(), LOG_FILENAME_SHARE));

        // Load the Logger policy service
        ServiceLoader.load(DynamicPolicy.class);
        // configure the Logger
        try {
            // Two writers: logcat gets only the message, while the rolling file gets a timestamp,
            // tag, level and class.
            Configuration.set("writer1", "logcat");
            Configuration.set("writer1.level", level.name());
            Configuration.set("writer1.format", "{message}");

            Configuration.set("writer2", "rolling file");
            Configuration.set("writer2.level", level.name());
            Configuration.set("writer2.format", "{date: yyyy-MM-dd HH:mm:ss.SSS Z} - "
                    + "[{tag: Entrust SC App}]"
                    + " [{level}] - {class-name}: {message}");
            Configuration.set("writer2.file", getLogFile(context).getPath());
            Configuration.set("writer2.charset", "UTF-8");
            // The rollover size comes from DynamicPolicy, whose limit clearLogs changes at run
            // time. It is named in full, as tinylog ships a "dynamic" policy of its own.
            Configuration.set("writer2.policies", DynamicPolicy.class.getName() + ": " + MAX_LOG_SIZE);
            // Keeps up to three older files besides the current one.
            Configuration.set("writer2.backups", "3");
            // Appends to the current file after a restart instead of truncating it.
            Configuration.set("writer2.append", "true");
        } catch (UnsupportedOperationException e) {
            Logger.error(e, "Error configuring logger");
        }
    }

    /**
     * email the logs.
     */
    public static void emailLogs(@NonNull Context context) {
        File logFile;
        String[] emailSendTo = {""};
        String subject;
        String messageBody;

        Logger.debug("Preparing to email logs.");

        // Build message body
        final Date date = new Date(System.currentTimeMillis());
        messageBody = context.getString(R.string.settingsLoggingEmailLogsMessageContent,
                new SimpleDateFormat("MMM dd',' yyyy',' h:mm a").format(date));
        // Build subject
        subject = context.getString(R.string.settingsLoggingEmailLogsMessageTitle);
        // Build intent
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, emailSendTo);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, messageBody);
        // Must match the authority the app's FileProvider is declared with, or getUriForFile
        // throws IllegalArgumentException.
        final String authority = context.getPackageName() + ".fileprovider";
        // The shared file is rebuilt from the current logs on every call.
        logFile = getLogFileForSharing(context);
        Uri uri = FileProvider.getUriForFile(context, authority, logFile);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // show chooser
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.email_logs_chooser_title)));
    }

    /**
     * delete the logs.
     */
    public static void clearLogs(@NonNull Context context) {
        // delete temp log directory
        Utils.deleteDirectory(getTempFolder(context));

        // The limit drops to 1kb only around this one log call and goes back to MAX_LOG_SIZE right
        // after.
        DynamicPolicy.setMaximum("1kb");
        Logger.info("Cleared logs");
        DynamicPolicy.setMaximum(MAX_LOG_SIZE);

        // delete all log files except the most recent one
        File[] listFiles = getLogFolder(context).listFiles();
        if (listFiles == null) {
            Logger.error("No log files found");
            return;
        }

        // Sorts oldest first, so the loop below keeps only the last, newest file.
        Arrays.sort(listFiles, (file, fileAnother) ->
                Utils.getFileCreationTime(file).compareTo(Utils.getFileCreationTime(fileAnother)));

        // With zero or one file, nothing is deleted.
        for (int i = 0; i < listFiles.length - 1; i++) {
            Utils.deleteFile(listFiles[i]);
        }
    }

    private static File getLogFileForSharing(@NonNull Context context) {

        File tempFolder = getTempFolder(context);
        // Rebuild temporary log directory
        Utils.deleteDirectory(tempFolder);
        File logFileForSharing = getShareFile(tempFolder);
        if (!tempFolder.mkdir()) {
            Logger.error("Unable to create temporary log directory");
            return logFileForSharing;
        }
        File[] listFiles = getLogFolder(context).listFiles();
        if (listFiles == null) {
            Logger.error("No log files found");
            return logFileForSharing;
        }
        // Copy log files into one file
        if (!Utils.createFile(logFileForSharing)) {
            Logger.error("Unable to create file {}", logFileForSharing.getPath());
            return logFileForSharing;
        }
        try (FileChannel outChannel = new FileOutputStream(logFileForSharing).getChannel()) {
            // Files are concatenated in listFiles order.
            for (File inFile : listFiles) {
                try (FileChannel inChannel = new FileInputStream(inFile).getChannel()) {
                    inChannel.transferTo(0, inChannel.size(), outChannel);
                }
            }
            // A failure to mark the file read-only is only logged; the file is still shared.
            if (!logFileForSharing.setReadOnly()) {
                Logger.warn("Unable to mark file as read-only. File = {}", logFileForSharing.getAbsolutePath());
            }
        } catch (IOException e) {
            Logger.error(e, "Error copying log file.");
        }

        return logFileForSharing;
    }

    /**
     * @return The total log file size
     */
    public static @NonNull String getLogFileSize(@NonNull Context context) {
        // Holds bytes despite the name. For example, 5,242,880 bytes gives "5120" after the /1024
        // below.
        double sizeOfAllLogFilesInKB = 0;
        // sum file lengths from all log files in the log folder excluding
        // directories
        File[] listFiles = getLogFolder(context).listFiles();
        if (listFiles != null) {
            for (File file : listFiles) {
                if (!file.isDirectory()) {
                    sizeOfAllLogFilesInKB += file.length();
                }
            }
        }
        // "#.#" keeps at most one decimal and drops a trailing zero: 1536 bytes gives "1.5", and
        // 2048 gives "2".
        return new DecimalFormat("#.#").format((sizeOfAllLogFilesInKB / 1024));
    }

    /**
     * Converts file size in KB to MB for display
     *
     * @param sizeInKB File size in KB
     * @return File size in MB
     */
    public static @NonNull String getLogFileSizeMB(double sizeInKB) {
        // Divides once more by 1024: 1536 KB gives "1.5".
        return new DecimalFormat("#.#").format((sizeInKB / 1024));
    }

    private static File getTempFolder(@NonNull Context context) {
        return new File(context.getCacheDir(), TEMP_FOLDER);
    }

    /**
     * @return A directory of the log files
     */
    private static File getLogFolder(@NonNull Context context) {
        return new File(context.getCacheDir(), LOG_FOLDER);
    }

    /**
     * @return The base log file
     */
    private static File getLogFile(@NonNull Context context) {
        File logFolder = getLogFolder(context);
        // This file name needs to contain {count} to ensure the file keeps rolling.
        return new File(logFolder, LOG_FILENAME);
    }

    private static File getShareFile(File tempFolder) {
        return new File(tempFolder.getPath(), LOG_FILENAME_SHARE);
    }

    /**
     * Name of log file to be shared over by email
     */
    private static final String LOG_FILENAME_SHARE = "EntrustSC_log.txt";

    /**
     * Name of log file Tinylog creates
     */
    private static final String LOG_FILENAME = "EntrustSC_log.{count}.txt";

    /**
     * Both folders live in the cache directory, which the system may clear when storage runs low.
     */
    private static final String LOG_FOLDER = "logs";
    private static final String TEMP_FOLDER = "temp";
    /**
     * This string is read both by the rolling writer policy and by DynamicPolicy.setMaximum.
     */
    private static final String MAX_LOG_SIZE = "5mb";

}
