/*
 * Stand-in for Firebase Authentication (a sign-in service, not rebuilt): accounts by e-mail and
 * password kept in this process, anonymous and Facebook-credential sign-in, auth-state listeners.
 * Results are real play-services Tasks.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Accounts live only in this process's maps and are lost when it ends, and every returned Task is
 * already complete, where the real service answers over the network.
 */
public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    private static FirebaseAuth instance;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null)
            instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(@NonNull final AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    public Task<AuthResult> signInWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        // Failures are plain Exceptions, not the real FirebaseAuth exception subclasses.
        if (!accounts.containsKey(email))
            return Tasks.forException(new Exception("There is no user record corresponding to this identifier."));
        if (!password.equals(passwords.get(email)))
            return Tasks.forException(new Exception("The password is invalid."));
        return signIn(accounts.get(email));
    }

    public Task<AuthResult> createUserWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        if (accounts.containsKey(email))
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        passwords.put(email, password);
        accounts.put(email, new FirebaseUser(UUID.randomUUID().toString()));
        return signIn(accounts.get(email));
    }

    public Task<AuthResult> signInAnonymously() {
        return signIn(new FirebaseUser(UUID.randomUUID().toString()));
    }

    /**
     * Any non-empty token is accepted without asking Facebook, unlike the real service.
     */
    public Task<AuthResult> signInWithCredential(@NonNull AuthCredential credential) {
        if (credential.token == null || credential.token.length() == 0)
            return Tasks.forException(new Exception("The supplied auth credential is malformed."));
        String key = credential.provider + ":" + credential.token;
        if (!accounts.containsKey(key))
            accounts.put(key, new FirebaseUser(UUID.randomUUID().toString()));
        return signIn(accounts.get(key));
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    private Task<AuthResult> signIn(final FirebaseUser user) {
        currentUser = user;
        notifyListeners();
        return Tasks.<AuthResult>forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    private void notifyListeners() {
        for (AuthStateListener listener : new ArrayList<>(listeners))
            post(listener);
    }

    private void post(final AuthStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }
}
