// Stand-in for Realm (io.realm.Realm): an object store kept as JSON (Gson) in the app's files dir, so it lasts across launches.
package io.realm;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements Closeable {
    private static final String TAG = "Realm";
    private static final String FILE_NAME = "default.realm.json";
    private static Realm instance;

    /** executeTransaction's body. */
    public interface Transaction {
        void execute(Realm realm);
    }

    private final File file;
    private final Gson gson = new Gson();
    private final ReentrantLock lock = new ReentrantLock();
    private final Map<String, List<RealmObject>> tables = new LinkedHashMap<String, List<RealmObject>>();
    private int openCount;

    private Realm(File file) {
        this.file = file;
        load();
    }

    /** The store of the running app; close() once per call. */
    public static synchronized Realm getDefaultInstance() {
        // Realm gives each thread its own instance and throws when an instance is used on another
        // thread. Here every thread shares this one instance and its open count.
        Realm realm = current();
        realm.openCount++;
        return realm;
    }

    static synchronized Realm current() {
        File f = storeFile();
        if (instance == null || (f != null && !f.equals(instance.file))) {
            instance = new Realm(f);
        }
        return instance;
    }

    private static File storeFile() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app != null) {
                return new File(((android.content.Context) app).getFilesDir(), FILE_NAME);
            }
        } catch (Exception e) {
            Log.w(TAG, "no application, keeping the store in memory", e);
        }
        return null;
    }

    /** Runs the body in a transaction. */
    public void executeTransaction(Transaction transaction) {
        // When the body throws, Realm cancels the transaction and drops its changes. Here rows
        // changed before the throw stay changed in memory.
        beginTransaction();
        transaction.execute(this);
        commitTransaction();
    }

    public void beginTransaction() {
        lock.lock();
    }

    /** Writes the store to its file. */
    public void commitTransaction() {
        try {
            save();
        } finally {
            lock.unlock();
        }
    }

    /** Stores a copy of the object, replacing the row with the same primary key. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        // Realm throws when this is called outside a write transaction, or when the model has no
        // primary key. Here neither is checked, and a model without a primary key gains a new row
        // on each call, because its fresh copy never matches an existing row.
        @SuppressWarnings("unchecked")
        E copy = (E) fromJson(object.getClass(), toJson(object));
        synchronized (tables) {
            List<RealmObject> rows = table(object.getClass().getName());
            int index = indexOf(rows, object);
            if (index >= 0) {
                rows.set(index, copy);
            } else {
                rows.add(copy);
            }
        }
        return copy;
    }

    /** A query over every stored object of the class. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> cls) {
        // Unlike a Realm query, this one works on a copy of the rows taken now, and the objects in
        // it are plain Java objects, not managed ones.
        synchronized (tables) {
            return new RealmQuery<E>(new ArrayList<E>((List<E>) (List<?>) table(cls.getName())));
        }
    }

    public boolean isClosed() {
        return openCount <= 0;
    }

    @Override
    public void close() {
        if (openCount > 0) {
            openCount--;
        }
    }

    void remove(RealmObject object) {
        synchronized (tables) {
            List<RealmObject> rows = table(object.getClass().getName());
            int index = indexOf(rows, object);
            if (index >= 0) {
                rows.remove(index);
            }
        }
    }

    private List<RealmObject> table(String className) {
        List<RealmObject> rows = tables.get(className);
        if (rows == null) {
            rows = new ArrayList<RealmObject>();
            tables.put(className, rows);
        }
        return rows;
    }

    /** Row holding the same primary key as object (or object itself when the model has none); -1 if none. */
    private static int indexOf(List<RealmObject> rows, RealmObject object) {
        String key = primaryKey(object.getClass());
        Object value = key == null ? null : read(object, key);
        for (int i = 0; i < rows.size(); i++) {
            RealmObject row = rows.get(i);
            if (key == null ? row == object : value != null && value.equals(read(row, key))) {
                return i;
            }
        }
        return -1;
    }

    private static String primaryKey(Class<?> cls) {
        for (Class<?> proxy : proxies(cls)) {
            try {
                return (String) proxy.getField("PRIMARY_KEY").get(null);
            } catch (Exception ignored) {
                // this model has no primary key
            }
        }
        return null;
    }

    /** The generated proxy interfaces (io.realm) the model implements: their realmGet$ accessors are the stored fields. */
    private static List<Class<?>> proxies(Class<?> cls) {
        List<Class<?>> result = new ArrayList<Class<?>>();
        for (Class<?> i : cls.getInterfaces()) {
            if (i.getName().startsWith("io.realm.")) {
                result.add(i);
            }
        }
        return result;
    }

    private static Object read(Object row, String field) {
        try {
            return row.getClass().getMethod("realmGet$" + field).invoke(row);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + field, e);
        }
    }

    private JsonObject toJson(RealmObject object) {
        JsonObject json = new JsonObject();
        for (Class<?> proxy : proxies(object.getClass())) {
            for (Method getter : proxy.getMethods()) {
                if (!getter.getName().startsWith("realmGet$")) {
                    continue;
                }
                try {
                    Object value = getter.invoke(object);
                    if (value != null) {
                        json.add(getter.getName().substring(9), gson.toJsonTree(value, getter.getGenericReturnType()));
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("cannot read " + getter.getName(), e);
                }
            }
        }
        return json;
    }

    private RealmObject fromJson(Class<?> cls, JsonObject json) {
        try {
            RealmObject object = (RealmObject) cls.getDeclaredConstructor().newInstance();
            for (Class<?> proxy : proxies(cls)) {
                for (Method getter : proxy.getMethods()) {
                    String name = getter.getName();
                    if (name.startsWith("realmGet$") && json.has(name.substring(9))) {
                        Method setter = proxy.getMethod("realmSet$" + name.substring(9), getter.getReturnType());
                        Object value = gson.fromJson(json.get(name.substring(9)), getter.getGenericReturnType());
                        setter.invoke(object, value);
                    }
                }
            }
            return object;
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + cls.getName(), e);
        }
    }

    private void load() {
        synchronized (tables) {
            tables.clear();
            if (file == null || !file.exists()) {
                return;
            }
            try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
                JsonObject root = JsonParser.parseReader(in).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                    Class<?> cls = Class.forName(entry.getKey(), true, Realm.class.getClassLoader());
                    List<RealmObject> rows = table(entry.getKey());
                    for (JsonElement row : entry.getValue().getAsJsonArray()) {
                        rows.add(fromJson(cls, row.getAsJsonObject()));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "cannot read " + file, e);
            }
        }
    }

    private void save() {
        if (file == null) {
            return;
        }
        JsonObject root = new JsonObject();
        synchronized (tables) {
            for (Map.Entry<String, List<RealmObject>> entry : tables.entrySet()) {
                JsonArray rows = new JsonArray();
                for (RealmObject row : entry.getValue()) {
                    rows.add(toJson(row));
                }
                root.add(entry.getKey(), rows);
            }
        }
        try {
            file.getParentFile().mkdirs();
            try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
                gson.toJson(root, out);
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + file, e);
        }
    }
}
