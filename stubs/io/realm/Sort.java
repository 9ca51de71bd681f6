// Stand-in for Realm's Sort (io.realm.Sort): sort direction for RealmResults.
package io.realm;

public enum Sort {
    DESCENDING
}
