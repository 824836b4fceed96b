/*
 * Downloads the firmware list and firmware files over HTTP, each request on a new thread, and
 * returns the results to UpdateActivity by posting to its handler. Each request posts its message
 * after the download ends or fails, so the screen hears back either way.
 */
package com.hz.iriszhao.nxtool;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the firmware list and files from the upload server on a worker thread and hands them to
 * UpdateActivity's handler as FILE_LIST_READY and BYTES_READY.
 */
public class HTTPComm {
    private static final String TAG = HTTPComm.class.getSimpleName();
    private static final String FILE_SERVER = "http://upload.example:25000/bin/";
    private final UpdateActivity updateActivity;

    public HTTPComm(Context context) {
        // The context must be an UpdateActivity; the cast throws for any other context.
        updateActivity = (UpdateActivity) context;
    }

    public void getFileList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> fileList = new ArrayList<>();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(open("list.txt")));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Only trimmed lines ending in ".bin" are kept; blank lines and other
                        // names are dropped.
                        if (line.trim().endsWith(".bin")) {
                            fileList.add(line.trim());
                        }
                    }
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "file list: " + e.getMessage());
                }
                // After a failed read, the list posted holds the names read before the failure,
                // which may be none.
                post(UpdateActivity.FILE_LIST_READY, fileList);
            }
        }).start();
    }

    public void getFileBytes(final String fileName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    InputStream input = open(fileName);
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        bytes.write(buffer, 0, read);
                    }
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, "file bytes: " + e.getMessage());
                }
                // After a failure the bytes read so far are posted, so an empty or short array can
                // reach the handler.
                post(UpdateActivity.BYTES_READY, bytes.toByteArray());
            }
        }).start();
    }

    private InputStream open(String name) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(FILE_SERVER + name).openConnection();
        // Connecting and each read give up after 8 seconds with an IOException, which both callers
        // catch.
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        return connection.getInputStream();
    }

    private void post(int what, Object obj) {
        // obtainMessage binds the message to UpdateActivity's handler, so it is handled on that
        // handler's thread, not on this worker thread.
        Message message = updateActivity.handler.obtainMessage(what, obj);
        updateActivity.handler.sendMessage(message);
    }
}
