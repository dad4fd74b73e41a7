// Stand-in for Cloud Firestore and its server, which the registry does not serve:
// one in-memory store per process, shared by every caller, with snapshot listeners on the main thread.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    private static class Registration {
        final Query query;
        final EventListener<QuerySnapshot> listener;
        Map<String, Map<String, Object>> last;

        Registration(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(this, name);
    }

    synchronized void write(String collection, String id, Map<String, Object> data, boolean merge) {
        Map<String, Map<String, Object>> documents = collections.computeIfAbsent(collection, k -> new LinkedHashMap<>());
        // Merge replaces top-level fields only; Firestore's merge also merges nested maps field by
        // field.
        Map<String, Object> document = merge && documents.containsKey(id) ? documents.get(id) : new HashMap<>();
        document.putAll(data);
        documents.put(id, document);
        for (Registration registration : registrations) {
            deliverIfChanged(registration);
        }
    }

    // copies of the documents of a collection that match every filter, in the order they were added
    synchronized Map<String, Map<String, Object>> matching(String collection, List<Object[]> filters) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> entry
                : collections.getOrDefault(collection, new LinkedHashMap<>()).entrySet()) {
            boolean matches = true;
            for (Object[] filter : filters) {
                Object value = entry.getValue().get((String) filter[0]);
                // A null filter value also matches a missing field, and numbers match only when
                // their boxed types are equal (1 as Long is not 1 as Integer); Firestore skips
                // documents that lack the field and compares numbers by value.
                matches &= value == null ? filter[1] == null : value.equals(filter[1]);
            }
            if (matches) {
                result.put(entry.getKey(), new HashMap<>(entry.getValue()));
            }
        }
        return result;
    }

    synchronized ListenerRegistration listen(Query query, EventListener<QuerySnapshot> listener) {
        Registration registration = new Registration(query, listener);
        registrations.add(registration);
        deliverIfChanged(registration);
        return () -> {
            synchronized (this) {
                registrations.remove(registration);
            }
        };
    }

    private synchronized boolean isListening(Registration registration) {
        return registrations.contains(registration);
    }

    private void deliverIfChanged(Registration registration) {
        Map<String, Map<String, Object>> now = registration.query.matchingDocuments();
        if (!now.equals(registration.last)) {
            registration.last = now;
            QuerySnapshot snapshot = new QuerySnapshot(now);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (isListening(registration)) {
                    registration.listener.onEvent(snapshot, null);
                }
            });
        }
    }
}
