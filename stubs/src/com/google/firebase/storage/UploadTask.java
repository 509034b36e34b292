/* Stand-in for a Firebase Storage upload (see FirebaseStorage). */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Not a Task here; only success listeners can be added, unlike the real StorageTask.
 */
public class UploadTask {

    public class TaskSnapshot {
        public Uri getDownloadUrl() {
            return reference.getDownloadUrl();
        }
    }

    final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
    final TaskSnapshot snapshot = new TaskSnapshot();
    private final StorageReference reference;

    UploadTask(StorageReference reference) {
        this.reference = reference;
    }

    public Task<TaskSnapshot> addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        return source.getTask().addOnSuccessListener(listener);
    }
}
