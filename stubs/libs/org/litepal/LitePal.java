// Stand-in for the LitePal ORM (org.litepal): stores model objects in the app's SQLite database.
package org.litepal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.crud.LitePalSupport;

import java.util.ArrayList;
import java.util.List;

/**
 * One table per model class, named after the class, with one column per field of the class
 * (see {@link LitePalSupport}). Rows live in the database file "litepal.db" of the app.
 */
public class LitePal {

    static final String DB_NAME = "litepal.db";

    private static Context sContext;
    private static SQLiteOpenHelper sHelper;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sHelper = null;
    }

    /** The database, opened on first use; tables are created when a model class is first used. */
    public static synchronized SQLiteDatabase getDatabase() {
        if (sContext == null) {
            throw new IllegalStateException("LitePal.initialize(context) has not been called");
        }
        if (sHelper == null) {
            sHelper = new SQLiteOpenHelper(sContext, DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return sHelper.getWritableDatabase();
    }

    /** Every row of the model's table, oldest first. */
    public static <T> List<T> findAll(Class<T> modelClass) {
        LitePalSupport.Table table = LitePalSupport.Table.of(modelClass);
        SQLiteDatabase db = table.open();
        List<T> result = new ArrayList<>();
        try (Cursor cursor = db.query(table.name, null, null, null, null, null, table.keyColumn + " ASC")) {
            while (cursor.moveToNext()) {
                result.add(modelClass.cast(table.read(cursor)));
            }
        }
        return result;
    }

    /** Deletes the row with this id; returns the number of rows deleted. */
    public static int delete(Class<?> modelClass, long id) {
        LitePalSupport.Table table = LitePalSupport.Table.of(modelClass);
        return table.open().delete(table.name, table.keyColumn + " = ?", new String[]{String.valueOf(id)});
    }
}
