// Stand-in for Realm's RealmQuery (io.realm.RealmQuery): a query over one class.
package io.realm;

import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final List<E> rows;

    RealmQuery(List<E> rows) {
        this.rows = rows;
    }

    /** Every stored object of the class. */
    public RealmResults<E> findAll() {
        return new RealmResults<E>(rows);
    }
}
