// Stand-in for Realm's RealmObject: base of stored classes; a stored copy knows its realm and can delete itself.
package io.realm;

public abstract class RealmObject {
    transient Realm.Store store;

    public final void deleteFromRealm() {
        if (store == null)
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        store.checkWrite();
        store.table(getClass()).removeIf(row -> row == this);
    }
}
