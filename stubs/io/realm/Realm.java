package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.realm.annotations.PrimaryKey;

/**
 * Stand-in for Realm, whose native core is built for Android devices only. One store per process
 * keeps the objects in memory, by class and by the value of their @PrimaryKey field;
 * transactions run one at a time on a background thread, as Realm's async transactions do.
 */
public class Realm {
    private static Realm defaultInstance;
    private static final ExecutorService TRANSACTIONS = Executors.newSingleThreadExecutor();

    private final Map<Class<?>, Map<Object, RealmObject>> tables = new LinkedHashMap<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    public static synchronized void init(Context context) {
        if (defaultInstance == null) {
            defaultInstance = new Realm();
        }
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultInstance == null) {
            throw new IllegalStateException("Call Realm.init(Context) before getDefaultInstance()");
        }
        return defaultInstance;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void insertOrUpdate(Collection<? extends RealmObject> objects) {
        synchronized (tables) {
            for (RealmObject object : objects) {
                // Unlike Realm, which throws outside a write transaction and stores copies, this
                // stub puts the objects themselves in at once.
                tables.computeIfAbsent(object.getClass(), c -> new LinkedHashMap<>()).put(keyOf(object), object);
            }
        }
    }

    public void executeTransactionAsync(final Transaction transaction) {
        // Realm gives execute its own background instance and cancels the writes if it throws;
        // here the shared instance runs it, and writes made before an exception stay.
        TRANSACTIONS.execute(() -> transaction.execute(this));
    }

    <E extends RealmObject> List<E> all(Class<E> clazz) {
        synchronized (tables) {
            Map<Object, RealmObject> table = tables.get(clazz);
            List<E> list = new ArrayList<>();
            if (table != null) {
                for (RealmObject object : table.values()) {
                    list.add(clazz.cast(object));
                }
            }
            return list;
        }
    }

    void delete(RealmObject object) {
        synchronized (tables) {
            Map<Object, RealmObject> table = tables.get(object.getClass());
            if (table != null) {
                table.remove(keyOf(object));
            }
        }
    }

    /**
     * The @PrimaryKey value, or the object itself for a class without one.
     */
    private static Object keyOf(RealmObject object) {
        for (Field field : object.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return fieldValue(object, field.getName());
            }
        }
        return object;
    }

    static Object fieldValue(Object object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + object.getClass().getName(), e);
        }
    }
}
