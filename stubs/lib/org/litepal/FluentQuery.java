// Stand-in for LitePal's query builder (org.litepal.FluentQuery), which is not served: see
// LitePal.java. Only what the app calls: LitePal.where(...).order(...).find(Class).
package org.litepal;

import android.database.Cursor;

import org.litepal.crud.Columns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FluentQuery {

    private final String selection;
    private final String[] selectionArgs;
    private String orderBy;

    FluentQuery(String[] conditions) {
        if (conditions == null || conditions.length == 0) {
            selection = null;
            selectionArgs = null;
        } else {
            selection = conditions[0];
            selectionArgs = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
        }
    }

    /** An SQL ORDER BY term, e.g. "date desc". */
    public FluentQuery order(String column) {
        orderBy = column;
        return this;
    }

    /** Every matching row as a saved object of the class (a later save() updates that row). */
    public <T> List<T> find(Class<T> modelClass) {
        String table = LitePal.tableOf(modelClass);
        List<T> result = new ArrayList<>();
        try (Cursor cursor = LitePal.getDatabase().query(table, null, selection, selectionArgs, null, null, orderBy)) {
            while (cursor.moveToNext()) {
                result.add(Columns.read(cursor, modelClass));
            }
        }
        return result;
    }
}
