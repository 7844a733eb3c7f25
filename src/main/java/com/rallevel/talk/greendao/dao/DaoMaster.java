/*
 * Creates and drops the single bound-device table and hands out sessions over one database at
 * schema version 7. The constructor registers the DAO class, and both session factories pass the
 * same database and DAO config map. A new database file gets its tables through
 * OpenHelper.onCreate; upgrading an older file is left to a subclass.
 */
package com.rallevel.talk.greendao.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of schema version 7: creates and drops the tables and hands out sessions over one
 * database.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * The tests expect a freshly opened database to report exactly this number.
     */
    public static final int SCHEMA_VERSION = 7;

    /**
     * ifNotExists true makes the create statements skip a table that is already there, so calling
     * this twice does not fail.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        LocalBindDeviceDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        LocalBindDeviceDao.dropTable(db, ifExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Registering fills daoConfigMap, which every DaoSession built below reads its DAO setup
        // from.
        registerDaoClass(LocalBindDeviceDao.class);
    }

    @Override
    public DaoSession newSession() {
        // Session scope lets one session return the same object for the same key until its cache
        // is cleared.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Opens the database at SCHEMA_VERSION; a new file gets all tables, upgrades are left to the
     * subclass.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false is enough here because onCreate runs only for a file that has just been
            // created and is still empty.
            createAllTables(db, false);
        }
    }
}
