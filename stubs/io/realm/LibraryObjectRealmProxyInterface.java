// Stand-in for Realm's generated io.realm.LibraryObjectRealmProxyInterface: the stored fields of LibraryObject.
package io.realm;

public interface LibraryObjectRealmProxyInterface {
    /** The field the store upserts on (it was the model's @PrimaryKey). */
    String PRIMARY_KEY = "filename";

    String realmGet$filename();

    long realmGet$order();

    String realmGet$storeObjectId();

    void realmSet$filename(String filename);

    void realmSet$order(long order);

    void realmSet$storeObjectId(String storeObjectId);
}
