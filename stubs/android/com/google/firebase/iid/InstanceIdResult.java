/*
 * Stand-in for InstanceIdResult of Firebase Instance ID (com.google.firebase:firebase-iid), a
 * library that no registry here serves, written from the app's calls: the push token of this
 * device.
 */
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    public InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
