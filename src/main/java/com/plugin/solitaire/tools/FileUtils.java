/*
 * Provides helpers for plain-text files under the external storage root and a check on whether a
 * remote file has changed against a local copy. saveToExternal creates the directory and file as
 * needed and overwrites the file with the given text. readFromExternal returns the file's text
 * with line breaks removed, or an empty string when the file is missing or reading fails.
 * isServerFileUpdated compares the server's Last-Modified and Content-Length headers with the
 * local file's timestamp and length. FileDownloader calls it to decide whether to delete a file
 * before downloading.
 */
package com.plugin.solitaire.tools;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUtils {
    public static void saveToExternal(String dirStr, String name, String content) {
        try {
            // dirStr may contain further separators, because mkdirs creates every missing parent
            // directory.
            String dirPath = Environment.getExternalStorageDirectory() + File.separator + dirStr;
            File dir = new File(dirPath);
            // 如果文件夹不存在，则创建文件夹
            if (!dir.exists()) {
                boolean dirValid = dir.mkdirs();
                Log.e("saveToExternal", "dirStr " + dirPath);
                Log.e("saveToExternal", "dirValid " + dirValid);
            }
            // 存储文件，不存在则自动创建
            File targetFile = new File(dirPath, name);
            // 检查输出文件是否存在，如果该文件不存在，则创建新的空文件
            if (!targetFile.exists()) {
                boolean fileValid = targetFile.createNewFile();
                Log.e("saveToExternal", "targetFile " + targetFile.getAbsolutePath());
                Log.e("saveToExternal", "fileValid " + fileValid);
            }
            // 打开输出文件对应的文件输出流
            FileOutputStream fos = new FileOutputStream(targetFile);
            // OutputStreamWriter
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            // The writer uses the platform default charset, as readFromExternal's reader does.
            // Opening the FileOutputStream has already truncated any earlier content.
            writer.write(content);
            writer.close();
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
            // Every exception is caught and logged here, so the caller gets no signal that the
            // save failed.
            Log.e("saveToExternal", e.getMessage());
        }

    }

    public static String readFromExternal(String dirStr, String name) {
        String res = "";
        try {
            String filePath = Environment.getExternalStorageDirectory() + File.separator + dirStr + File.separator + name;
            Log.e("readFromExternal ", filePath);
            File targetFile = new File(filePath);
            // 检查文件是否存在，如果该文件不存在，则返回空字符串
            if (!targetFile.exists()) {
                Log.e("文件不存在 ", name);
                // A missing file gives an empty string, the same result as an empty file.
                return "";
            }
            // 打开文件对应的文件输入流
            FileInputStream fis = new FileInputStream(filePath);
            // InputStreamReader
            InputStreamReader isr = new InputStreamReader(fis);
            // BufferedReader
            BufferedReader br = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            // 循环读取数据并追加到StringBuilder中
            String line;
            while ((line = br.readLine()) != null) {
                // readLine strips line terminators and none are added back, so a file holding a,
                // newline, b reads as ab.
                sb.append(line);
            }
            isr.close();
            fis.close();
            res = sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("readFromExternal ", e.getMessage());
        }
        return res;
    }

    // 获取服务器文件的最后修改时间和文件大小，并与本地文件进行比较
    // 如果服务器上的文件比本地文件新或更大，则返回true；否则返回false
    public static boolean isServerFileUpdated(String fileURL, String localFile) {
        HttpURLConnection connection = null;

        try {
            URL url = new URL(fileURL);
            // Opening the connection does not send the request yet. The header getters below
            // trigger it.
            connection = (HttpURLConnection) url.openConnection();
            // 获取文件的最后修改时间
            long serverModified = connection.getLastModified();
            // 获取文件的大小
            long serverLength = connection.getContentLength();
            // 获取本地文件的最后修改时间和大小
            File file = new File(localFile);
            long localModified = file.lastModified();
            // A missing local file reports 0 for both time and length, so any positive server
            // value counts as an update. A missing Last-Modified header reads as 0 and an unknown
            // length as -1, leaving only the other value able to signal an update.
            long localLength = file.length();

            // 与服务器文件做比较，如果有更新，则返回true
            return (serverModified > localModified || serverLength > localLength);

        } catch (IOException e) {
            Log.e("FileUtils", "Error comparing server and local file: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Reached only after an IOException, so a failed check keeps the local file.
        return false;
    }
}
