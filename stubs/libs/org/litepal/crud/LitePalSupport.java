// Stand-in for LitePal's LitePalSupport (org.litepal.crud): save/update/delete of a model row in SQLite.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import org.litepal.LitePal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class of the stored models. Every non-static, non-transient field of the model becomes a
 * column: numbers and booleans as INTEGER/REAL, strings as TEXT, anything else (lists, objects) as
 * its Gson JSON text. An int or long field named "id" is the row key and is assigned on save;
 * a model without one is keyed by SQLite's rowid. Holds no fields itself, so subclasses serialize
 * (Serializable, Gson) exactly as before.
 */
public class LitePalSupport {

    /** Inserts this object as a new row, or rewrites its row if its id already names one. */
    public boolean save() {
        Table table = Table.of(getClass());
        SQLiteDatabase db = table.open();
        long id = table.getId(this);
        if (id > 0 && table.exists(db, id)) {
            return update(id) > 0;
        }
        ContentValues values = table.values(this);
        long rowId = db.insert(table.name, null, values);
        if (rowId == -1) {
            return false;
        }
        table.setId(this, rowId);
        return true;
    }

    /** Writes every field of this object into the row with the given id. */
    public int update(long id) {
        Table table = Table.of(getClass());
        // Every column is written, nulls and zeros included, unlike LitePal, whose update skips
        // fields left at their default values unless setToDefault names them.
        return table.open().update(table.name, table.values(this), table.keyColumn + " = ?",
                new String[]{String.valueOf(id)});
    }

    /** Deletes this object's row (by its id); returns the number of rows deleted. */
    public int delete() {
        Table table = Table.of(getClass());
        long id = table.getId(this);
        if (id <= 0) {
            return 0;
        }
        // Only this row goes; LitePal's delete also removes the rows of associated models.
        int count = LitePal.delete(getClass(), id);
        table.setId(this, 0);
        return count;
    }

    /** How a model class maps to its table. */
    public static final class Table {
        private static final Gson GSON = new Gson();
        private static final Map<Class<?>, Table> TABLES = new HashMap<>();

        public final String name;
        public final String keyColumn;
        private final Class<?> type;
        private final Field idField;
        private final List<Field> columns = new ArrayList<>();
        private SQLiteDatabase createdIn;

        public static synchronized Table of(Class<?> type) {
            Table table = TABLES.get(type);
            if (table == null) {
                table = new Table(type);
                TABLES.put(type, table);
            }
            return table;
        }

        private Table(Class<?> type) {
            this.type = type;
            this.name = type.getSimpleName().toLowerCase();
            Field id = null;
            for (Class<?> c = type; c != null && c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) {
                        continue;
                    }
                    f.setAccessible(true);
                    if (id == null && f.getName().equalsIgnoreCase("id")
                            && (f.getType() == int.class || f.getType() == long.class)) {
                        id = f;
                    } else {
                        columns.add(f);
                    }
                }
            }
            this.idField = id;
            this.keyColumn = id != null ? "id" : "rowid";
        }

        /** The database with this table created in it. */
        public synchronized SQLiteDatabase open() {
            SQLiteDatabase db = LitePal.getDatabase();
            // created once per opened database (a new app data dir means a new database)
            if (createdIn != db) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
                if (idField != null) {
                    sql.append("id INTEGER PRIMARY KEY AUTOINCREMENT");
                }
                for (int i = 0; i < columns.size(); i++) {
                    if (i > 0 || idField != null) {
                        sql.append(", ");
                    }
                    Field f = columns.get(i);
                    sql.append(column(f)).append(' ').append(sqlType(f.getType()));
                }
                sql.append(')');
                db.execSQL(sql.toString());
                createdIn = db;
            }
            return db;
        }

        private static String column(Field f) {
            return f.getName().toLowerCase();
        }

        private static String sqlType(Class<?> t) {
            if (t == int.class || t == long.class || t == short.class || t == byte.class || t == boolean.class
                    || t == Integer.class || t == Long.class || t == Short.class || t == Byte.class || t == Boolean.class) {
                return "INTEGER";
            }
            if (t == float.class || t == double.class || t == Float.class || t == Double.class) {
                return "REAL";
            }
            return "TEXT";
        }

        long getId(Object model) {
            if (idField == null) {
                return 0;
            }
            try {
                return ((Number) idField.get(model)).longValue();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        void setId(Object model, long id) {
            if (idField == null) {
                return;
            }
            try {
                if (idField.getType() == int.class) {
                    idField.setInt(model, (int) id);
                } else {
                    idField.setLong(model, id);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        boolean exists(SQLiteDatabase db, long id) {
            try (Cursor c = db.query(name, new String[]{keyColumn}, keyColumn + " = ?",
                    new String[]{String.valueOf(id)}, null, null, null)) {
                return c.moveToFirst();
            }
        }

        ContentValues values(Object model) {
            ContentValues values = new ContentValues();
            try {
                for (Field f : columns) {
                    String col = column(f);
                    Object v = f.get(model);
                    Class<?> t = f.getType();
                    if (v == null) {
                        values.putNull(col);
                    } else if (v instanceof Boolean) {
                        values.put(col, ((Boolean) v) ? 1 : 0);
                    } else if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
                        values.put(col, ((Number) v).longValue());
                    } else if (v instanceof Float || v instanceof Double) {
                        values.put(col, ((Number) v).doubleValue());
                    } else if (t == String.class) {
                        values.put(col, (String) v);
                    } else {
                        // LitePal itself stores no arbitrary object as a JSON column: it ignores
                        // field types it does not support and keeps collections of basic types in
                        // separate tables.
                        values.put(col, GSON.toJson(v, f.getGenericType()));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return values;
        }

        /** A new model object filled from the cursor's current row. */
        public Object read(Cursor cursor) {
            try {
                Constructor<?> ctor = type.getDeclaredConstructor();
                ctor.setAccessible(true);
                Object model = ctor.newInstance();
                if (idField != null) {
                    setId(model, cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                }
                for (Field f : columns) {
                    int i = cursor.getColumnIndex(column(f));
                    if (i < 0) {
                        continue;
                    }
                    Class<?> t = f.getType();
                    if (cursor.isNull(i)) {
                        if (!t.isPrimitive()) {
                            f.set(model, null);
                        }
                    } else if (t == int.class || t == Integer.class) {
                        f.set(model, cursor.getInt(i));
                    } else if (t == long.class || t == Long.class) {
                        f.set(model, cursor.getLong(i));
                    } else if (t == short.class || t == Short.class) {
                        f.set(model, cursor.getShort(i));
                    } else if (t == byte.class || t == Byte.class) {
                        f.set(model, (byte) cursor.getInt(i));
                    } else if (t == boolean.class || t == Boolean.class) {
                        f.set(model, cursor.getInt(i) != 0);
                    } else if (t == float.class || t == Float.class) {
                        f.set(model, cursor.getFloat(i));
                    } else if (t == double.class || t == Double.class) {
                        f.set(model, cursor.getDouble(i));
                    } else if (t == String.class) {
                        f.set(model, cursor.getString(i));
                    } else {
                        f.set(model, GSON.fromJson(cursor.getString(i), f.getGenericType()));
                    }
                }
                return model;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot read a " + type.getName() + " row", e);
            }
        }
    }
}
