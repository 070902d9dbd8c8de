/*
 * Runs an upload on AsyncTask's background thread. It sends one multipart part named "file",
 * streaming in the file at params[0]. It reads the answer only for a 2xx status and parses it with
 * Gson into an Asset. A missing path, an I/O error, another status or a parse error each yield
 * null. onPostExecute passes that result, on the main thread, to the listener from
 * setPostExecuteListener.
 */
package io.almezo.common.async;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import io.almezo.common.AppState;
import io.almezo.common.AsyncTaskListener;
import io.almezo.models.Asset;

/**
 * Uploads the file named by the first parameter to the url as multipart/form-data and hands the
 * Asset the server returns, or null on any failure, to the listener.
 */
public class UploadAssetTask extends AsyncTask<String, Void, Asset> {

    private static final String TAG = "UploadAssetTask";
    private static final String BOUNDARY = "----AlmezoUploadBoundary";

    private String mUrl;
    private AsyncTaskListener<Asset> mListener;

    public UploadAssetTask(String url) {
        mUrl = url;
    }

    public void setPostExecuteListener(AsyncTaskListener<Asset> listener) {
        mListener = listener;
    }

    @Override
    protected Asset doInBackground(String... params) {
        if (params == null || params.length == 0 || params[0] == null) {
            return null;
        }
        File file = new File(params[0]);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // The session token goes in a "token" header only when AppState holds one. Otherwise
            // the request is sent without it.
            if (AppState.Token != null) {
                connection.setRequestProperty("token", AppState.Token);
            }

            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            out.writeBytes("--" + BOUNDARY + "\r\n");
            // The header line is encoded as UTF-8 bytes because writeBytes keeps only the low byte
            // of each char, which would mangle a non-ASCII file name.
            out.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n")
                    .getBytes("UTF-8"));
            // Every upload is labelled JPEG, the format of the copies ImgUtil writes.
            out.writeBytes("Content-Type: image/jpeg\r\n\r\n");
            InputStream in = new FileInputStream(file);
            try {
                copy(in, out);
            } finally {
                in.close();
            }
            // The delimiter ending in two dashes closes the multipart body. Without it the part is
            // never terminated.
            out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
            // Closing the stream completes the request body. getResponseCode then waits for the
            // server's answer.
            out.close();

            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                Log.w(TAG, "upload failed: " + status);
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream response = connection.getInputStream();
            try {
                copy(response, body);
            } finally {
                response.close();
            }
            // Any exception from Gson is caught below, so a body that is not an Asset also ends as
            // null.
            return new Gson().fromJson(body.toString("UTF-8"), Asset.class);
        } catch (Exception e) {
            Log.w(TAG, "upload failed", e);
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, after success and after each failure.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Asset asset) {
        if (mListener != null) {
            mListener.onPostExecute(asset);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until end of stream. It closes neither stream; each caller closes
        // its own.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
