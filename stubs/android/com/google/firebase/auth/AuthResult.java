// Stand-in for Firebase Authentication's sign-in result (firebase-auth is served by no registry).
package com.google.firebase.auth;

public interface AuthResult {
}
