// Stand-in for Cloud Firestore's Query, which the registry does not serve: equality filters over the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseFirestore firestore;
    final String collection;
    private final List<Object[]> filters;

    Query(FirebaseFirestore firestore, String collection, List<Object[]> filters) {
        this.firestore = firestore;
        this.collection = collection;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[]{field, value});
        return new Query(firestore, collection, more);
    }

    public Task<QuerySnapshot> get() {
        // Completes at once from memory; Firestore's get may go to the server and complete later.
        return Tasks.forResult(new QuerySnapshot(matchingDocuments()));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(this, listener);
    }

    Map<String, Map<String, Object>> matchingDocuments() {
        return firestore.matching(collection, filters);
    }
}
