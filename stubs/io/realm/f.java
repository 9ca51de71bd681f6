// Stand-in for Realm's generated LibraryGroupRealmProxyInterface (obfuscated as f): the stored fields of LibraryGroup.
package io.realm;

public interface f {
    String realmGet$list();

    void realmSet$list(String list);
}
