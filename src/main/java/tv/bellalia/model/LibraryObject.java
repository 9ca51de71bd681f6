package tv.bellalia.model;

import io.realm.h;
import io.realm.j;
import io.realm.q;
import io.realm.t;
import io.realm.v;

/**
 * Library entry whose position is held in order.
 */
public class LibraryObject extends q implements h {
    public static final int NUMBER_HEADER_BUTTONS = 3;
    public boolean selected = false;
    public boolean highlighted = false;
    public String filename = null;
    public long order = 0;

    public String storeObjectId;
    public LibraryGroup group;

    public LibraryObject() {

    }
    public LibraryObject(String name, long order) {
        super();
        this.filename = name;
        this.order = order;
    }
    public void updateOrderToRealm(final long order) {
        // The order field is changed inside the callback, before this object is handed to realm.b,
        // so what is written carries the new value.
        j.l().a(new j.a_2() {
            @Override
            public void execute(j realm) {
                LibraryObject.this.realmSet$order(order);
                realm.b(LibraryObject.this);
            }
        });
    }
    /**
     * Returns the result of realm.b rather than this. Callers should keep the returned object.
     */
    public LibraryObject saveOrUpdateToRealm() {
        j realm = j.l();
        realm.c();
        LibraryObject libraryObject = realm.b(LibraryObject.this);
        realm.d();
        return libraryObject;
    }

    public void deleteAtRealm() {
        j realm = j.l();
        realm.c();
        deleteFromRealm();
        realm.d();
    }

    /**
     * getAllFromRealm sorts by order descending, so element 0 holds the largest order. With no
     * entries this returns 1.
     */
    public static long getMaxOrder() {
        t<LibraryObject> objectLists = getAllFromRealm();
        return objectLists.size()>0 ? objectLists.a(0).realmGet$order() : 1L;
    }

    public static t<LibraryObject> getAllFromRealm() {
        j realm = j.l();
        realm.c();
        // "order" must match the field name or the sort cannot find it.
        t<LibraryObject> objectLists = realm.b(LibraryObject.class).a().a("order", v.DESCENDING);
        realm.d();
        return objectLists;
    }

    public String getFilename() {
        return realmGet$filename();
    }
    @Override
    public String toString() {
        // Example output: "3: a.png".
        return realmGet$order() + ": " + realmGet$filename();
    }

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
