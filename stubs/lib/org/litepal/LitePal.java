// Stand-in for LitePal's entry point (org.litepal.LitePal), which is not served: no registry
// this build can reach has the LitePal artifacts. Written from the app's callers; only the members
// they use are here. Rows are stored for real in the app's SQLite database, whose name, version and
// mapped classes come from assets/litepal.xml:
//   <litepal><dbname value="htcloud"/><version value="1"/>
//            <list><mapping class="com.belvolix.cloud.pojo.PushMessage"/>...</list></litepal>
// Each mapped class gets one table named after the class (simple name), with an autoincrement
// "id" column and one column per declared non-static, non-transient field (see crud.Columns).
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import org.litepal.crud.Columns;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LitePal {

    private static final String CONFIG_FILE = "litepal.xml";

    private static Context context;
    private static SQLiteOpenHelper helper;
    /** Fully qualified names of the classes listed in litepal.xml. */
    private static List<String> mappedClasses;

    /**
     * Keeps the context; the database is opened on first use. Calling it again (a new Application)
     * closes the database opened for the previous one.
     */
    public static synchronized void initialize(Context ctx) {
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
        if (helper != null) {
            helper.close();
            helper = null;
        }
        mappedClasses = null;
    }

    /**
     * conditions[0] is the WHERE clause with ? placeholders; the rest are the values bound to them.
     * No conditions selects every row.
     */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    /**
     * The app's database, opened on first use; its tables are created (and missing columns added)
     * from the mapped classes.
     */
    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            if (context == null) {
                throw new IllegalStateException("LitePal.initialize(Context) has not been called");
            }
            readConfig();
        }
        return helper.getWritableDatabase();
    }

    /**
     * Table of a mapped class. A class that litepal.xml does not list has no table.
     */
    public static synchronized String tableOf(Class<?> modelClass) {
        getDatabase();
        if (!mappedClasses.contains(modelClass.getName())) {
            throw new IllegalStateException(modelClass.getName() + " is not mapped in assets/" + CONFIG_FILE);
        }
        return modelClass.getSimpleName();
    }

    private static void readConfig() {
        String dbName = null;
        int version = 1;
        List<String> classes = new ArrayList<>();
        try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if ("dbname".equalsIgnoreCase(tag)) {
                    dbName = parser.getAttributeValue(null, "value");
                } else if ("version".equalsIgnoreCase(tag)) {
                    version = Integer.parseInt(parser.getAttributeValue(null, "value").trim());
                } else if ("mapping".equalsIgnoreCase(tag)) {
                    classes.add(parser.getAttributeValue(null, "class").trim());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read assets/" + CONFIG_FILE, e);
        }
        if (dbName == null || dbName.trim().isEmpty()) {
            throw new IllegalStateException("assets/" + CONFIG_FILE + " has no dbname");
        }
        dbName = dbName.trim();
        if (!dbName.endsWith(".db")) {
            dbName += ".db";
        }
        mappedClasses = classes;
        helper = new Helper(context, dbName, version, classes);
    }

    private static class Helper extends SQLiteOpenHelper {
        private final List<String> classes;

        Helper(Context context, String name, int version, List<String> classes) {
            super(context, name, null, version);
            this.classes = classes;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            syncTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            syncTables(db);
        }

        /** Creates missing tables and adds missing columns; existing rows are kept. */
        private void syncTables(SQLiteDatabase db) {
            for (String name : classes) {
                Class<?> modelClass;
                try {
                    modelClass = Class.forName(name, true, LitePal.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("mapped class not found: " + name, e);
                }
                Columns.createOrAlterTable(db, modelClass.getSimpleName(), modelClass);
            }
        }
    }
}
