// Stand-in for Cloud Firestore's EventListener, which the registry does not serve.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
