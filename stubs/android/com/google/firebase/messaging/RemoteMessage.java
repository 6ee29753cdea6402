/*
 * Stand-in for RemoteMessage of Firebase Cloud Messaging (com.google.firebase:firebase-messaging),
 * a library that no registry here serves, written from the app's calls. The app only names the
 * type (its service ignores incoming messages), so it has no members.
 */
package com.google.firebase.messaging;

public class RemoteMessage {
}
