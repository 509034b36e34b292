/* Stand-in for a Firebase Storage object (see FirebaseStorage). */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class StorageReference {

    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(bucket, path.length() == 0 ? pathString : path + "/" + pathString);
    }

    /**
     * Returns the Uri directly and is package-private, unlike the real public getDownloadUrl that
     * gives a Task; the URL is plain http with no token.
     */
    Uri getDownloadUrl() {
        return Uri.parse("http://firebasestorage.googleapis.com/v0/b/" + bucket + "/o/" + Uri.encode(path) + "?alt=media");
    }

    public UploadTask putBytes(byte[] bytes) {
        final UploadTask task = new UploadTask(this);
        send("PUT", bytes, task.source, task.snapshot);
        return task;
    }

    public Task<Void> delete() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        send("DELETE", null, source, null);
        return source.getTask();
    }

    private <T> void send(final String method, final byte[] bytes, final TaskCompletionSource<T> source, final T result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(getDownloadUrl().toString()).openConnection();
                    connection.setRequestMethod(method);
                    if (bytes != null) {
                        connection.setDoOutput(true);
                        OutputStream out = connection.getOutputStream();
                        out.write(bytes);
                        out.close();
                    }
                    int code = connection.getResponseCode();
                    connection.disconnect();
                    // Any 2xx status counts as success; failures are IOException rather than
                    // StorageException.
                    if (code / 100 == 2)
                        source.setResult(result);
                    else
                        source.setException(new IOException("HTTP " + code + " for " + method + " " + path));
                } catch (IOException e) {
                    source.setException(e);
                }
            }
        }).start();
    }
}
