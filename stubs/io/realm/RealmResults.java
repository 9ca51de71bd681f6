// Stand-in for Realm's RealmResults (io.realm.RealmResults): a list of stored objects.
package io.realm;

import java.lang.reflect.Method;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Unlike Realm's results, this list is fixed when it is made and never updates as the store
 * changes.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final List<E> rows;

    RealmResults(List<E> rows) {
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /** A copy ordered by the stored field (read through its realmGet$ accessor). */
    public RealmResults<E> sort(final String field, Sort order) {
        List<E> sorted = new ArrayList<E>(rows);
        Comparator<E> byField = new Comparator<E>() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public int compare(E x, E y) {
                Comparable cx = (Comparable) value(x, field);
                Comparable cy = (Comparable) value(y, field);
                if (cx == null || cy == null) {
                    return cx == null ? (cy == null ? 0 : -1) : 1;
                }
                return cx.compareTo(cy);
            }
        };
        Collections.sort(sorted, order == Sort.DESCENDING ? Collections.reverseOrder(byField) : byField);
        return new RealmResults<E>(sorted);
    }

    private static Object value(Object row, String field) {
        try {
            Method getter = row.getClass().getMethod("realmGet$" + field);
            return getter.invoke(row);
        } catch (Exception e) {
            throw new IllegalArgumentException("Field not found: " + field, e);
        }
    }
}
