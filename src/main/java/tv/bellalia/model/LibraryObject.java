/*
 * A Realm-persisted library entry holding a file name and a numeric order, with optional store
 * object id and group fields. Each persistence method opens its own transaction on the default
 * Realm instance. getAllFromRealm sorts by order descending, which is what lets getMaxOrder read
 * the first element as the largest, and saveOrUpdateToRealm hands back the Realm copy rather than
 * this.
 */
package tv.bellalia.model;

import io.realm.LibraryObjectRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;

public class LibraryObject extends RealmObject implements LibraryObjectRealmProxyInterface {
    public static final int NUMBER_HEADER_BUTTONS = 3;
    public boolean selected = false;
    public boolean highlighted = false;
    public String filename = null;
    public long order = 0;

    public String storeObjectId;
    public LibraryGroup group;

    public LibraryObject() {

    }
    /**
     * LibraryGroup.getObjects passes the 1-based position as the order.
     */
    public LibraryObject(String name, long order) {
        super();
        this.filename = name;
        this.order = order;
    }
    public void updateOrderToRealm(final long order) {
        // The order field is changed inside the callback, before this object is handed to realm.copyToRealmOrUpdate,
        // so what is written carries the new value.
        Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                LibraryObject.this.realmSet$order(order);
                realm.copyToRealmOrUpdate(LibraryObject.this);
            }
        });
    }
    /**
     * Returns the result of realm.copyToRealmOrUpdate rather than this. Callers should keep the returned object.
     */
    public LibraryObject saveOrUpdateToRealm() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        LibraryObject libraryObject = realm.copyToRealmOrUpdate(LibraryObject.this);
        realm.commitTransaction();
        return libraryObject;
    }

    /**
     * Call this on a Realm-managed instance, such as the one returned by saveOrUpdateToRealm,
     * since deleteFromRealm works only on managed objects.
     */
    public void deleteAtRealm() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        deleteFromRealm();
        realm.commitTransaction();
    }

    /**
     * With stored orders 5, 3 and 9 the sorted results are 9, 5, 3 and this returns 9; with
     * nothing stored it returns 1.
     */
    public static long getMaxOrder() {
        RealmResults<LibraryObject> objectLists = getAllFromRealm();
        return objectLists.size()>0 ? objectLists.get(0).realmGet$order() : 1L;
    }

    public static RealmResults<LibraryObject> getAllFromRealm() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The sort names the field by the string "order", so renaming the field means changing
        // this query too.
        RealmResults<LibraryObject> objectLists = realm.where(LibraryObject.class).findAll().sort("order", Sort.DESCENDING);
        realm.commitTransaction();
        return objectLists;
    }

    public String getFilename() {
        return realmGet$filename();
    }
    /**
     * Gives text such as "3: a.png", order first.
     */
    @Override
    public String toString() {
        return realmGet$order() + ": " + realmGet$filename();
    }

    /**
     * These accessors implement the Realm proxy interface by reading and writing the public fields
     * directly.
     */
    @Override
    public String realmGet$filename() {
        return filename;
    }

    @Override
    public long realmGet$order() {
        return order;
    }

    @Override
    public String realmGet$storeObjectId() {
        return storeObjectId;
    }

    @Override
    public void realmSet$filename(String filename) {
        this.filename = filename;
    }

    @Override
    public void realmSet$order(long order) {
        this.order = order;
    }

    @Override
    public void realmSet$storeObjectId(String storeObjectId) {
        this.storeObjectId = storeObjectId;
    }
}
