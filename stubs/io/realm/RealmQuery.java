package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Stand-in for Realm's RealmQuery: conditions joined by and, matched against the stored objects'
 * fields when findAll runs.
 */
public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<E>> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.add(object -> Objects.equals(Realm.fieldValue(object, fieldName), value));
        return this;
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        List<String> valueList = Arrays.asList(values);
        conditions.add(object -> valueList.contains(Realm.fieldValue(object, fieldName)));
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    /**
     * Realm returns live results that follow later writes; this stub returns a fixed list taken
     * when findAll runs.
     */
    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (E object : realm.all(clazz)) {
            if (conditions.stream().allMatch(c -> c.test(object))) {
                found.add(object);
            }
        }
        return new RealmResults<>(realm, found);
    }
}
