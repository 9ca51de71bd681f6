// Stand-in for Realm's RealmObject (io.realm.RealmObject, obfuscated as q): base class of the stored models.
package io.realm;

public abstract class q {

    /** Removes the stored row of this object (matched by primary key) from the store. */
    public final void deleteFromRealm() {
        j.current().remove(this);
    }
}
