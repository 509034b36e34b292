/*
 * Stand-in for Firebase Storage (not served): the bytes are kept by the stub backend over HTTP,
 * which also serves them at the download URL.
 */
package com.google.firebase.storage;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null)
            instance = new FirebaseStorage();
        return instance;
    }

    /** A reference to the root of a bucket given as gs://bucket. */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        return new StorageReference(fullUrl.replaceFirst("^gs://", "").replaceAll("/+$", ""), "");
    }
}
