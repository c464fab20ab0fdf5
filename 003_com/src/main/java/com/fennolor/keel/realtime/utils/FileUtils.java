/*
 * Reads files from disk as text, either one file through getFileContent or every entry of a
 * directory into a map from file name to content. getFilesPath and getFilesContent run the same
 * loop, and both return contents, not paths. Failures are logged and reported by returning null or
 * an empty map instead of throwing.
 */
package com.fennolor.keel.realtime.utils;

import com.fennolor.keel.realtime.RealTimeLoggerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileUtils {
    /**
     * Returns an open stream the caller must close, or null after logging when the file cannot be
     * opened.
     */
    public static FileInputStream getFileInputStream(String filePath) {
        FileInputStream fis = null;
        try {
            File file = new File(filePath);
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            RealTimeLoggerManager.logger().error("getFileInputStream:file not exist|path=" + filePath, e);
        }
        return fis;
    }


    public static Map<String, String> getFilesPath(String filePath) {

        Map<String, String> filesContent = new HashMap<>();

        File dir = new File(filePath);
        // A missing path or a plain file yields an empty map.
        if (!dir.isDirectory()) {
            RealTimeLoggerManager.logger().error("getFilesContent|file path is not directory|path=" + filePath);
            return filesContent;
        }

        File[] files = dir.listFiles();
        // listFiles returns null on an I/O error, which is treated as an empty directory.
        if (files == null) {
            return filesContent;
        }

        // Subdirectories are not recursed: getFileContent fails on them and their name maps to
        // null; each content is also logged in full at info level.
        for (File file : files) {
            String fileName = file.getName();
            String fileContent = getFileContent(file.getPath());
            RealTimeLoggerManager.logger().info("fileName=" + fileName);
            RealTimeLoggerManager.logger().info("fileContent=" + fileContent);
            filesContent.put(fileName, fileContent);
        }

        return filesContent;
    }


    public static Map<String, String> getFilesContent(String filePath) {

        Map<String, String> filesContent = new HashMap<>();

        File dir = new File(filePath);
        if (!dir.isDirectory()) {
            RealTimeLoggerManager.logger().error("getFilesContent|file path is not directory|path=" + filePath);
            return filesContent;
        }

        File[] files = dir.listFiles();
        if (files == null) {
            return filesContent;
        }

        // The key is the bare file name, so the map covers one directory level.
        for (File file : files) {
            String fileName = file.getName();
            String fileContent = getFileContent(file.getPath());
            RealTimeLoggerManager.logger().info("fileName=" + fileName);
            RealTimeLoggerManager.logger().info("fileContent=" + fileContent);
            filesContent.put(fileName, fileContent);
        }

        return filesContent;
    }

    /**
     * FileReader uses the platform charset; lines are re-joined with \n, so \r\n endings become \n
     * and a trailing newline is always added, an empty file gives an empty string, and any failure
     * gives null.
     */
    public static String getFileContent(String filePath) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(filePath));
            StringBuilder fileContent = new StringBuilder();
            String line = null;
            while ((line = br.readLine()) != null) {
                fileContent.append(line).append("\n");
            }
            return fileContent.toString();
        } catch (Exception e) {
            RealTimeLoggerManager.logger().error("getFileContent:read file failed|path=" + filePath, e);
        } finally {
            // The reader is closed on every path, and a close failure is only logged.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    RealTimeLoggerManager.logger().error("getFileContent:close buffered reader failed|path=" + filePath, e);
                }
            }
        }
        return null;
    }

}
