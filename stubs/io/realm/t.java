// Stand-in for Realm's RealmResults (io.realm.RealmResults, obfuscated as t): a list of stored objects.
package io.realm;

import java.lang.reflect.Method;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class t<E extends q> extends AbstractList<E> {
    private final List<E> rows;

    t(List<E> rows) {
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

    public E a(int index) {
        return rows.get(index);
    }

    /** sort: a copy ordered by the stored field (read through its realmGet$ accessor). */
    public t<E> a(final String field, v order) {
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
        Collections.sort(sorted, order == v.DESCENDING ? Collections.reverseOrder(byField) : byField);
        return new t<E>(sorted);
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
