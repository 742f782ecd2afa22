/*
 * Downloads a URL to a local path on a background thread while a modal horizontal progress dialog
 * shows percent done. When it finishes, it hands the absolute file path to the callback on the UI
 * thread, or null once every attempt has failed. execute takes two strings, the URL and then the
 * target path. An existing file is deleted first when FileUtils reports the server copy is newer
 * or larger. onPreExecute creates the dialog that onProgressUpdate and onPostExecute then update
 * and dismiss.
 */
package com.plugin.solitaire.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader extends AsyncTask<String, Integer, String> {
    /**
     * Receives the saved file's absolute path, or null when every download attempt failed.
     */
    public interface Callback {
        void onResult(String filePath);
    }

    private static final String TAG = "FileDownloader";

    private Context mContext;
    /**
     * Created in onPreExecute. onProgressUpdate and onPostExecute assume it already exists.
     */
    private ProgressDialog mProgressDialog;
    private Callback callback;


    public FileDownloader(Context context, Callback callback) {
        mContext = context;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle("文件下载");
        mProgressDialog.setMessage("正在下载，请稍等...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(0);
        // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    // 定义最大重试次数
    private int maxRetries = 100;

    // 定义超时时间（单位：秒）
    private final int TIMEOUT = 5;


    @Override
    protected String doInBackground(String... params) {
        String fileURL = params[0];
        String targetPath = params[1];
        File file = new File(targetPath);

        // The file is deleted here only when the server copy is newer or larger. Otherwise it
        // stays, and the loop below still rewrites it from the start.
        if (file.exists()) {
            if (FileUtils.isServerFileUpdated(fileURL, targetPath)) {
                file.delete();
            }
        }
        int downloadRetries = 0;
        // Only an IOException counts as a failed attempt. With maxRetries at 100, at most 100
        // attempts run before null is returned.
        while (downloadRetries < maxRetries) {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(fileURL);
                urlConnection = (HttpURLConnection) url.openConnection();

                // 设置连接超时和读取超时时间（毫秒）
                urlConnection.setConnectTimeout(TIMEOUT * 1000);
                // TIMEOUT of 5 seconds becomes 5000 ms for connecting and for each read.
                urlConnection.setReadTimeout(TIMEOUT * 1000);

                // 连接并打开流
                urlConnection.connect();

                // 获取文件总大小
                int fileLength = urlConnection.getContentLength();

                // 定义输出文件和输入流
                File outputFile = new File(targetPath);
                FileOutputStream outputStream = new FileOutputStream(outputFile);
                InputStream inputStream = new BufferedInputStream(url.openStream(), 8192);

                // 定义缓冲区并读取数据
                byte[] buffer = new byte[1024];
                long total = 0;
                int count;
                while ((count = inputStream.read(buffer)) != -1) {
                    total += count;
                    // 更新下载进度（文件大小未知时不更新）
                    if (fileLength > 0) {
                        // With fileLength 2000 and total 500, this publishes 500*100/2000 = 25.
                        // Because total is a long, the product does not overflow.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    outputStream.write(buffer, 0, count);
                }

                // 关闭输出流和输入流
                outputStream.flush();
                outputStream.close();
                inputStream.close();

                // Returning here ends the retry loop; the finally block still disconnects.
                return outputFile.getAbsolutePath();
            } catch (IOException e) {
                downloadRetries++;
                Log.e(TAG, "Error downloading file: " + e.getMessage());
                Log.e(TAG, "重试次数: " + downloadRetries);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        mProgressDialog.setProgress(progress[0]);
    }


    @Override
    protected void onPostExecute(String filePath) {
        super.onPostExecute(filePath);
        mProgressDialog.setMessage("下载完成");
        mProgressDialog.dismiss();
        // Runs on the UI thread after the dialog is dismissed, with null when all retries failed.
        callback.onResult(filePath);
    }

}
