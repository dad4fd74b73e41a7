// Stand-in for Cloud Firestore's DocumentReference, which the registry does not serve.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collection;
    final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.collection = collection;
        this.id = id;
    }

    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        firestore.write(collection, id, data, options.merge);
        // Completes at once; Firestore's completes when the server confirms the write.
        return Tasks.forResult(null);
    }
}
