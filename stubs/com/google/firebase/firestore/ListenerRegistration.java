// Stand-in for Cloud Firestore's ListenerRegistration, which the registry does not serve: stops a snapshot listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
