// Stand-in for LitePal's model base class (org.litepal.crud.LitePalSupport), which is not served:
// see org/litepal/LitePal.java. Only save() is here, the one member the app calls on its models.
package org.litepal.crud;

import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

public class LitePalSupport {

    /** Row id in the class's table; 0 until the object has been saved or was read by a query. */
    protected long baseObjId;

    /**
     * Inserts the object when it is not saved yet, and records the new row id. Once saved (also an
     * object returned by LitePal.where(...).find(...)), it writes every column of that row
     * instead. Returns false only when the saved row no longer exists.
     */
    public boolean save() {
        String table = LitePal.tableOf(getClass());
        SQLiteDatabase db = LitePal.getDatabase();
        if (baseObjId > 0) {
            return db.update(table, Columns.values(this), "\"" + Columns.ID + "\" = ?",
                    new String[]{String.valueOf(baseObjId)}) > 0;
        }
        long id = db.insertOrThrow(table, Columns.ID, Columns.values(this));
        try {
            Columns.setId(this, id);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }
}
