// Stand-in for Realm's RealmResults: the objects a query found, read-only, taken when the query ran.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final List<E> rows;

    RealmResults(List<E> rows) {
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public boolean deleteAllFromRealm() {
        for (E row : rows)
            row.deleteFromRealm();
        boolean any = !rows.isEmpty();
        rows.clear();
        return any;
    }
}
