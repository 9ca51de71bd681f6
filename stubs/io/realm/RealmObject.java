// Stand-in for Realm's RealmObject (io.realm.RealmObject): base class of the stored models.
package io.realm;

public abstract class RealmObject {

    /** Removes the stored row of this object (matched by primary key) from the store. */
    public final void deleteFromRealm() {
        Realm.current().remove(this);
    }
}
