// Stand-in for Realm's Sort (io.realm.Sort, obfuscated as v): sort direction for RealmResults.
package io.realm;

public enum v {
    DESCENDING
}
