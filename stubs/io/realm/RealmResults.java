/*
 * Stand-in for io.realm.RealmResults (Realm's native core runs only on Android devices): the
 * objects a RealmQuery found, as a read-only list taken when the query ran.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

/**
 * Not live, unlike Realm's auto-updating results.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final List<E> items;

    RealmResults(List<E> items) {
        this.items = items;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
