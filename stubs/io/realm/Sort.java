package io.realm;

/**
 * Stand-in for Realm's Sort: the order of {@link RealmResults#sort(String, Sort)}.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
