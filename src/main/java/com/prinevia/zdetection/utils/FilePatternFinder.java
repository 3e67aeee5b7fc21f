package com.prinevia.zdetection.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Finds the files directly in a folder whose names match any of the given patterns: an exact name
 * or one with "*" wildcards, such as "*.zee9".
 */
public class FilePatternFinder {

    private final File dir;
    private final List<Pattern> patterns = new ArrayList<>();

    public FilePatternFinder(File dir, String[] patterns) {
        this.dir = dir;
        // Patterns are compiled once, here, not per findFiles call.
        for (String pattern : patterns) {
            this.patterns.add(toRegex(pattern));
        }
    }

    private static Pattern toRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        // The -1 limit keeps empty parts, so a leading or trailing "*" is kept too.
        String[] parts = pattern.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                regex.append(".*");
            }
            // Quoting makes every other character literal: "a.b*" matches "a.bX" but not "aXbY".
            // "*.zee9" gives ".*" plus the quoted ".zee9".
            regex.append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(regex.toString());
    }

    /**
     * The matching files, each once, in the folder's listing order; empty when the folder cannot
     * be listed.
     */
    public List<File> findFiles() {
        List<File> found = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) {
            return found;
        }
        for (File file : files) {
            // Only files directly in dir are matched. Subfolders are neither matched nor searched.
            if (!file.isFile()) {
                continue;
            }
            for (Pattern pattern : patterns) {
                // matches() needs the whole name to match, case-sensitively.
                if (pattern.matcher(file.getName()).matches()) {
                    found.add(file);
                    // Stops at the first matching pattern, so a file is added only once.
                    break;
                }
            }
        }
        return found;
    }
}
