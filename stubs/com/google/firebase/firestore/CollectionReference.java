// Stand-in for Cloud Firestore's CollectionReference, which the registry does not serve.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String collection) {
        super(firestore, collection, new ArrayList<>());
    }

    public Task<DocumentReference> add(Map<String, Object> data) {
        // IDs are 20 hex digits from a UUID, not Firestore's 20 mixed-case alphanumerics.
        DocumentReference document = document(UUID.randomUUID().toString().replace("-", "").substring(0, 20));
        firestore.write(collection, document.id, data, false);
        return Tasks.forResult(document);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(firestore, collection, id);
    }
}
