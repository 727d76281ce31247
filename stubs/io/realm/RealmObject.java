/*
 * Stand-in for io.realm.RealmObject (Realm's native core runs only on Android devices): the base
 * of the app's stored classes. An object is managed while it is held in the in-memory Realm store.
 */
package io.realm;

public abstract class RealmObject {
    // Set while the object is held in the in-memory store.
    transient boolean managed;

    /** Removes this managed object from the store; only inside a write transaction. */
    public final void deleteFromRealm() {
        if (!managed) throw new IllegalStateException("Object not managed by Realm, so it cannot be removed.");
        Realm.remove(this);
    }
}
