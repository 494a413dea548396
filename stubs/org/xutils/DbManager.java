/*
 * Replacement for xUtils' database manager (org.xutils.DbManager; the registry does not serve
 * xUtils), on android.database.sqlite: keeps the entity classes marked with @Table/@Column in a
 * database of the app, one text column per @Column field; values go to SQLite as parameters.
 * Only what this project calls: save, findAll, findById, delete (a row or a list of rows) and
 * selector(..).where(..).findAll().
 */
package org.xutils;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.ex.DbException;

public class DbManager {

    public static class DaoConfig {
        private String dbName;
        private int dbVersion;

        public DaoConfig setDbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        public DaoConfig setDbVersion(int dbVersion) {
            this.dbVersion = dbVersion;
            return this;
        }
    }

    /** The rows of one table whose column compares to a value. */
    public class Selector<T> {
        private final Class<T> type;
        private String where;
        private String[] args;

        Selector(Class<T> type) {
            this.type = type;
        }

        public Selector<T> where(String columnName, String op, Object value) {
            where = columnName + " " + op + " ?";
            args = new String[]{String.valueOf(value)};
            return this;
        }

        public List<T> findAll() throws DbException {
            return find(type, where, args);
        }
    }

    private final DaoConfig config;
    private final Set<Class<?>> tables = new HashSet<Class<?>>();
    private Application owner;
    private SQLiteDatabase database;

    DbManager(DaoConfig config) {
        this.config = config;
    }

    public void save(Object entity) throws DbException {
        try {
            ContentValues values = new ContentValues();
            for (Field f : columns(entity.getClass())) {
                // Each @Column field is cast to String, so an entity with a non-String column
                // field fails here with a DbException; xUtils itself stores numeric, boolean and
                // date fields in columns of their own types.
                values.put(name(f), (String) f.get(entity));
            }
            open(entity.getClass()).insertOrThrow(table(entity.getClass()), null, values);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return find(entityType, null, null);
    }

    public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
        List<T> rows = find(entityType, name(id(entityType)) + " = ?", new String[]{String.valueOf(idValue)});
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Deletes the row of an entity by its id, or each entity of a list. */
    public void delete(Object entity) throws DbException {
        if (entity instanceof List) {
            for (Object row : (List<?>) entity) {
                delete(row);
            }
            return;
        }
        try {
            Field id = id(entity.getClass());
            open(entity.getClass()).delete(table(entity.getClass()), name(id) + " = ?", new String[]{(String) id.get(entity)});
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public <T> Selector<T> selector(Class<T> entityType) {
        return new Selector<T>(entityType);
    }

    private <T> List<T> find(Class<T> type, String where, String[] args) throws DbException {
        try (Cursor c = open(type).query(table(type), null, where, args, null, null, null)) {
            List<T> rows = new ArrayList<T>();
            while (c.moveToNext()) {
                T row = type.getDeclaredConstructor().newInstance();
                for (Field f : columns(type)) {
                    // Every column is read back with getString and set as a String, so only String
                    // fields can be filled, unlike xUtils, which converts each column to its
                    // field's type.
                    f.set(row, c.getString(c.getColumnIndexOrThrow(name(f))));
                }
                rows.add(row);
            }
            return rows;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /** The database in the folder of the application x.Ext.init was last given; a table is made on first use. */
    private synchronized SQLiteDatabase open(Class<?> type) {
        if (owner != x.app) {
            owner = x.app;
            database = owner.openOrCreateDatabase(config.dbName, Context.MODE_PRIVATE, null);
            // The version is only recorded: no upgrade step runs when it changes, whereas xUtils
            // calls the DaoConfig's upgrade listener.
            database.setVersion(config.dbVersion);
            tables.clear();
        }
        if (tables.add(type)) {
            StringBuilder sql = new StringBuilder();
            for (Field f : columns(type)) {
                sql.append(sql.length() == 0 ? "" : ", ").append(name(f))
                        .append(f.getAnnotation(Column.class).isId() ? " TEXT PRIMARY KEY" : " TEXT");
            }
            database.execSQL("CREATE TABLE IF NOT EXISTS " + table(type) + " (" + sql + ")");
        }
        return database;
    }

    private static String table(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    private static String name(Field column) {
        return column.getAnnotation(Column.class).name();
    }

    private static Field id(Class<?> type) {
        for (Field f : columns(type)) {
            if (f.getAnnotation(Column.class).isId()) {
                return f;
            }
        }
        return null;
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Field f : type.getDeclaredFields()) {
            if (f.isAnnotationPresent(Column.class)) {
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }
}
