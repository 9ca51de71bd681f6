/*
 * Stores a group of library images as one comma-separated string persisted in Realm, and turns
 * that string into File objects under the global temp library folder or into LibraryObject entries
 * numbered by position. The first name in the list is the group's root and its id, and membership
 * checks are plain substring tests on the string. save and delete each run their own committed
 * transaction on the default Realm instance.
 */
package tv.bellalia.model;

import io.realm.LibraryGroupRealmProxyInterface;
import io.realm.Realm;
import io.realm.RealmObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.bellalia.Global;
import tv.bellalia.UtilsBellaLia;

public class LibraryGroup extends RealmObject implements LibraryGroupRealmProxyInterface {

    // comma-separated list of file names
    public String list;
    public LibraryGroup() {

    }
    public LibraryGroup(String list) {
        this.list = list;
    }

    /**
     * Keeps only entries containing ".png", so "a.png,b.png,notes" yields two files; a null list
     * throws from split.
     */
    public ArrayList<File> getAllFiles(Global global) {
        ArrayList<File> allFiles = new ArrayList<File>();
        String[] items = realmGet$list().split(",");
        for (String item : items) {
            if (item != null && item.contains(".png")){
                File f = new File(global.tempLibraryFolder, item);
                allFiles.add(f);
            }
        }
        return allFiles;
    }
    /**
     * Counts with UtilsBellaLia.countSubString on the raw string instead of going through
     * getAllFiles.
     */
    public int count() {
        return UtilsBellaLia.countSubString(realmGet$list(), ".png");
    }
    /**
     * Order is the 1-based position, so "a.png,b.png" gives ("a.png", 1) and ("b.png", 2); only
     * the file name is kept, not the folder.
     */
    public ArrayList<LibraryObject> getObjects(Global global) {
        ArrayList<LibraryObject> objects = new ArrayList<LibraryObject>();
        ArrayList<File> list = getAllFiles(global);

        for (int i = 0; i < list.size(); i++) {
            File f = list.get(i);
            if (i%2==0) {
                objects.add(new LibraryObject(f.getName(), i+1));
            } else {
                objects.add(new LibraryObject(f.getName(), i+1));
            }
        }
        return objects;
    }
    /**
     * The list must hold a comma: with a single name and no comma, indexOf returns -1 and
     * substring throws.
     */
    public String getFirstObjectName() {
        return realmGet$list().substring(0,realmGet$list().indexOf(","));
    }
    public boolean isRoot(String name) {
        return getFirstObjectName().equals(name);
    }
    /**
     * Both tests run on the raw string, so for "r.png,x.png" the name "x.png" gives true and
     * "r.png" gives false; a name found inside another entry also counts.
     */
    public boolean containsButNotRoot(String name) {
        if (realmGet$list().contains(name) && !realmGet$list().startsWith(name)) {
            return true;
        }
        return false;
    }
    /** A group is known by its root, the first object of its list. */
    public String getId() {
        return getFirstObjectName();
    }
    /** Deletes the stored group holding the same list (this may be an unsaved copy of it). */
    public void delete() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Matches on an exactly equal list string and removes every stored group that matches.
        for (LibraryGroup group : realm.where(LibraryGroup.class).findAll()) {
            if (group.realmGet$list().equals(realmGet$list()))
                group.deleteFromRealm();
        }
        realm.commitTransaction();
    }
    public void save() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(this);
        realm.commitTransaction();
    }
    public static void deleteAll() {

    }
    public static List<LibraryGroup> getAll() {
        return Realm.getDefaultInstance().where(LibraryGroup.class).findAll();
    }
    /**
     * These accessors implement the Realm proxy interface by reading and writing the public field
     * directly.
     */
    @Override
    public String realmGet$list() {
        return list;
    }

    @Override
    public void realmSet$list(String list) {
        this.list = list;
    }
}
