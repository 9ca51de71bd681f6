// Stand-in for Realm's generated io.realm.LibraryGroupRealmProxyInterface: the stored fields of LibraryGroup.
package io.realm;

public interface LibraryGroupRealmProxyInterface {
    String realmGet$list();

    void realmSet$list(String list);
}
