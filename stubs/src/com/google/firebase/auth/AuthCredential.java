/* Stand-in for Firebase Authentication's credential of another provider (see FirebaseAuth). */
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }
}
