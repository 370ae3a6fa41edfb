/*
 * Stand-in for Firebase's instance id (com.google.firebase.iid), whose versions with
 * FirebaseInstanceIdService no registry serves. It is the push service's registration: it hands
 * out one token for this app instance, made on first use.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        // The token is made at once, so it is never null here; Firebase's getToken can return null
        // while the token is still being made.
        if (token == null)
            token = UUID.randomUUID().toString().replace("-", "");
        return token;
    }
}
