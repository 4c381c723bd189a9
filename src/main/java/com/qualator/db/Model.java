/*
 * Gives each table class a map from column name to a typed Field, which subclasses fill in
 * loadMappings during construction. load copies a positioned Cursor row into every field, and
 * save, create and delete write the map back through Database keyed on the id column. Integer
 * fields built with a model class act as foreign keys: get and set accept the name without "_id"
 * and convert between a Model object and the stored id.
 */
package com.qualator.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.qualator.util.Database;
import com.qualator.util.L;

import java.util.HashMap;
import java.util.Map;

public class Model {

    /**
     * Holds one column value plus its storage type. load and toContentValues handle only INTEGER,
     * BOOLEAN and STRING and throw for anything else, so OBJECT fields are never put in the row
     * map.
     */
    public static class Field {
        public static final int INTEGER = 2;
        public static final int BOOLEAN = 3;
        public static final int STRING = 4;
        public static final int OBJECT = -1;
        private final int type;
        private Object value;
        private Class<? extends Model> model;

        protected Field(Object value, int type) {
            this.type = type;
            this.value = value;
        }

        /**
         * A foreign key: it is stored and persisted as an INTEGER id, and the target class is kept
         * so get can instantiate it.
         */
        protected Field(Object value, Class<? extends Model> type) {
            this(value, INTEGER);
            this.model = type;
        }

        public Object get() {
            return value;
        }

        public int getType() {
            return type;
        }

        public Class<? extends Model> getModelClass() {
            return model;
        }

        public Model getModel() {
            return ((Model) value);
        }

        public int getInteger() {
            return ((Integer) value);
        }

        public boolean getBoolean() {
            return ((Boolean) value);
        }

        public void set(Object value) {
            this.value = value;
        }

        protected void load(Cursor c, String key) {
            switch (getType()) {
                case INTEGER: {
                    set(c.getInt(c.getColumnIndex(key)));
                    break;
                }
                case BOOLEAN: {
                    set(c.getInt(c.getColumnIndex(key)) == 1);
                    break;
                }
                case STRING: {
                    set(c.getString(c.getColumnIndex(key)));
                    // A SQL NULL string becomes "", so toString does not write the text "null"
                    // back on save.
                    if (value == null) set("");
                    break;
                }
                default: {
                    throw new IllegalStateException("Invalid type");
                }
            }
        }

        protected void toContentValues(ContentValues c, String key) {
            switch (getType()) {
                case INTEGER: {
                    c.put(key, getInteger());
                    break;
                }
                case BOOLEAN: {
                    c.put(key, getBoolean() ? 1 : 0);
                    break;
                }
                case STRING: {
                    c.put(key, toString());
                    break;
                }
                default: {
                    throw new IllegalStateException("Invalid type");
                }
            }
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    private final Map<String, Field> row = new HashMap<>();
    private final String tableName;

    public Model(String tableName) {
        this.tableName = tableName;
        // row is already initialised here, because field initialisers run before the constructor
        // body. Subclass loadMappings therefore fills it, using only static constants, since the
        // subclass's own instance fields are not yet set.
        loadMappings(row);
    }

    protected void loadMappings(Map<String, Model.Field> row) {
        row.put(Applicant.ID, new Field(0, Field.INTEGER));
    }

    public Field get(String field) {
        Field f = row.get(field);
        // Falls back to a foreign key. For example, get("interview") on a Video finds
        // "interview_id", builds an Interview and loads it by that id, returning a new OBJECT
        // field on each call; an id of 0 yields a field holding null.
        if (f == null && row.containsKey(field + "_id")) {
            try {
                Field idField = row.get(field + "_id");
                if (idField.getInteger() != 0) {
                    Model m = idField.getModelClass().newInstance();
                    m.load(idField.getInteger());
                    f = new Field(m, Field.OBJECT);
                } else f = new Field(null, Field.OBJECT);
            } catch (Exception e) {
            }
        }
        return f;
    }

    public void set(String field, Object value) {
        Field f = row.get(field);
        if (f == null) {
            f = row.get(field + "_id");
            // A name without its own column is treated as a link: the value must be a Model, and
            // its id is stored in the matching "_id" field.
            value = ((Model) value).get(Applicant.ID).getInteger();
        }
        f.set(value);
    }

    public void load(Cursor c) {
        for (String key : row.keySet()) {
            Field f = row.get(key);
            f.load(c, key);
        }
    }

    public void load(int id) {
        Cursor c = Database.INSTANCE.getReadableDatabase().rawQuery("SELECT * FROM " + tableName + " WHERE id=?", new String[]{String.valueOf(id)});
        try {
            c.moveToNext();
            load(c);
        } finally {
            c.close();
        }
    }

    public void save() {
        Database.INSTANCE.getWritableDatabase().update(tableName, toContentValues(), "id=?", new String[]{String.valueOf(row.get(Applicant.ID).getInteger())});
    }

    public void create() {
        ContentValues cv = toContentValues();
        // The id column is dropped so SQLite assigns one. The returned row id is then stored, and
        // it is -1 if the insert fails.
        cv.remove(Applicant.ID);
        long id = Database.INSTANCE.getWritableDatabase().insert(tableName, null, cv);
        set(Applicant.ID, (int) id);
        L.v(getClass().getSimpleName() + " created");
    }

    public void delete() {
        Database.INSTANCE.getWritableDatabase().delete(tableName, "id=?", new String[]{String.valueOf(get(Applicant.ID).getInteger())});
        L.v(getClass().getSimpleName() + " deleted");
    }

    private ContentValues toContentValues() {
        ContentValues c = new ContentValues();
        for (String key : row.keySet()) {
            Field f = row.get(key);
            f.toContentValues(c, key);
        }
        return c;
    }
}
