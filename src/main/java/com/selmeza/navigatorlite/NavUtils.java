package com.selmeza.navigatorlite;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

public class NavUtils {

    /**
     * Adds the files that the filter accepts in the folder to the list, then those of each
     * accepted sub-folder, searched the same way.
     */
    public static void searchFiles(File folder, FilenameFilter filter, ArrayList<File> list) {
        File[] files = folder.listFiles(filter);
        if (files == null) return;

        for (File file : files) {
            if (file.isFile()) list.add(file);
        }
        for (File file : files) {
            if (file.isDirectory()) searchFiles(file, filter, list);
        }
    }

    /**
     * The voice's name is the zip's file name without its folders and ".zip"; null when the path
     * names no zip.
     */
    public static String getVoiceName(String path) {
        String name = new File(path).getName();
        return name.endsWith(".zip") ? name.substring(0, name.length() - ".zip".length()) : null;
    }

    public static void copyFile(File from, File to) throws IOException {
        to.getParentFile().mkdirs();
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static int getIntPreference(Context context, String key, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    public static void setIntPreference(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }
}
