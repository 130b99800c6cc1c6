// Stand-in for Firebase Authentication (firebase-auth is served by no registry, and its sign-in
// service can't be reached here): e-mail and password accounts that live in this process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    /** e-mail to {password, uid} */
    private final Map<String, String[]> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Any e-mail and password are accepted here; Firebase also rejects a malformed e-mail or a
     * password under six characters, and reports a taken e-mail with
     * FirebaseAuthUserCollisionException rather than a plain Exception.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email)) {
            return Tasks.forException(new Exception("The email address " + email + " is already registered."));
        }
        String uid = UUID.randomUUID().toString().replace("-", "");
        accounts.put(email, new String[]{password, uid});
        return signIn(uid);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String[] account = accounts.get(email);
        if (account == null) {
            return Tasks.forException(new Exception("No account is registered for " + email + "."));
        }
        if (!account[0].equals(password)) {
            return Tasks.forException(new Exception("The password is wrong."));
        }
        return signIn(account[1]);
    }

    private Task<AuthResult> signIn(String uid) {
        currentUser = new FirebaseUser(uid);
        return Tasks.forResult(new AuthResult() {
        });
    }
}
