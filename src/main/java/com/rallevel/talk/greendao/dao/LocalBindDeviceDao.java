/*
 * Maps LocalBindDevice objects to the LocalBindDevice SQLite table for greenDAO. createTable and
 * dropTable manage the schema, bindValues fills insert and update statements, and readKey and
 * readEntity turn cursor rows back into objects. Column positions 0 to 3 (_id, autoConnect,
 * address, name) are shared by the CREATE statement, the cursor offsets and Properties, and appear
 * shifted by one as bind indexes. Adding or reordering a column therefore means editing all four
 * places in step.
 */
package com.rallevel.talk.greendao.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.rallevel.talk.greendao.bean.LocalBindDevice;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class LocalBindDeviceDao extends AbstractDao<LocalBindDevice, Long> {

    public static final String TABLENAME = "LocalBindDevice";

    public LocalBindDeviceDao(DaoConfig config) {
        super(config);
    }

    public LocalBindDeviceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }


    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, calling create on a database that already has the table does
        // nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"LocalBindDevice\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"autoConnect\" INTEGER NOT NULL ," + // 1: autoConnect
                "\"address\" TEXT," + // 2: address
                "\"name\" TEXT);"); // 3: name
    }

    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LocalBindDevice\"";
        db.execSQL(sql);
    }


    @Override
    protected final void bindValues(DatabaseStatement stmt, LocalBindDevice entity) {
        // Clearing first matters when a statement is reused: a null field then leaves its
        // parameter NULL, not the value bound for the previous entity.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind indexes are 1-based, so column 0 (_id) is parameter 1 and name (column 3) is
            // parameter 4.
            stmt.bindLong(1, id);
        }
        // The column is INTEGER NOT NULL, so the flag is always bound, as 1 or 0.
        stmt.bindLong(2, entity.getAutoConnect() ? 1L : 0L);

        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(3, address);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, LocalBindDevice entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getAutoConnect() ? 1L : 0L);

        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(3, address);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's data begins; with offset 5 the key is
        // read from column 5 and name from column 8.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public LocalBindDevice readEntity(Cursor cursor, int offset) {
        LocalBindDevice entity = new LocalBindDevice( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getShort(offset + 1) != 0, // autoConnect
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // address
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // name
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, LocalBindDevice entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAutoConnect(cursor.getShort(offset + 1) != 0);
        entity.setAddress(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(LocalBindDevice entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(LocalBindDevice entity) {
        // A null entity yields a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(LocalBindDevice entity) {
        // Unlike getKey, this dereferences the entity directly, so it must not be null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Each Property's ordinal matches the cursor offset above, and its last argument is the SQL
     * column name used when building queries; only Id is marked as the primary key.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AutoConnect = new Property(1, boolean.class, "autoConnect", false, "autoConnect");
        public final static Property Address = new Property(2, String.class, "address", false, "address");
        public final static Property Name = new Property(3, String.class, "name", false, "name");
    }
}
