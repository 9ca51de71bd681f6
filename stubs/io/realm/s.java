// Stand-in for Realm's RealmQuery (io.realm.RealmQuery; the code never names it): a query over one class.
package io.realm;

import java.util.List;

public class s<E extends q> {
    private final List<E> rows;

    s(List<E> rows) {
        this.rows = rows;
    }

    /** findAll: every stored object of the class. */
    public t<E> a() {
        return new t<E>(rows);
    }
}
