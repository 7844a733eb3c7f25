/*
 * Process-wide singleton that opens one greenDAO database, named from a suffix, and hands out its
 * DaoSession. On open, status moves from CLOSED to OPENING to OPENED; on close, it moves from
 * OPENED to CLOSING to CLOSED. Both methods are synchronized on the instance and act only from
 * CLOSED and OPENED respectively; otherwise they only log. To switch to another suffix, a caller
 * must close first.
 */
package com.rallevel.talk.greendao.db;

import android.content.Context;
import android.util.Log;

import com.rallevel.talk.greendao.dao.DaoMaster;
import com.rallevel.talk.greendao.dao.DaoSession;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.query.QueryBuilder;

public class DuduTalkDBManager {
    public static final int CLOSED = 0;
    public static final int OPENED = 1;
    public static final int OPENING = 2;
    public static final int CLOSING = 3;

    private static DuduTalkDBManager dbManager = null;
    private DaoMaster.OpenHelper helper = null;
    private Database db = null;
    private DaoMaster daoMaster = null;
    /**
     * Non-null only while status is OPENED; it is reset to null on close.
     */
    public DaoSession daoSession = null;
    private int status = CLOSED;

    static {
        // Turns on logging of every SQL query built by QueryBuilder, with its bound values, for
        // the whole process.
        QueryBuilder.LOG_SQL = true;
        QueryBuilder.LOG_VALUES = true;
    }

    public static DuduTalkDBManager getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from creating two instances.
        if (dbManager == null) {
            synchronized (DuduTalkDBManager.class) {
                if (dbManager == null) {
                    dbManager = new DuduTalkDBManager();
                }
            }
        }

        return dbManager;
    }

    public synchronized void open(Context context, String dbNameSuffix) {
        // For example, the suffix "42" gives the file dudu_42.db.
        String DB_NAME = "dudu_" + dbNameSuffix + ".db"; //db名字

        if (status == CLOSED) {
            status = OPENING;
            try {
                helper = new DuduTalkOpenHelper(context, DB_NAME, null);
                // Opens or creates the file and runs onUpgrade when the stored version is older,
                // so a migration exception is thrown from here.
                db = helper.getWritableDb();
                daoMaster = new DaoMaster(db);
                daoSession = daoMaster.newSession();
                status = OPENED;
            } finally {
                // A failed open, such as a refused migration, leaves it CLOSED for the next open.
                if (status != OPENED) {
                    status = CLOSED;
                }
            }
        } else {
            // An open while already OPENED is ignored even with a different suffix, so the earlier
            // database stays in use.
            Log.e("Open when", "" + status);
        }
    }

    public synchronized void close() {
        if (status == OPENED) {
            status = CLOSING;
            // The identity scope is emptied before the session is dropped, so no cached entities
            // outlive the close.
            daoSession.clear();
            daoSession = null;
            daoMaster = null;
            // Closing the helper closes the underlying database that db referred to.
            helper.close();
            helper = null;
            db = null;
            status = CLOSED;
        } else {
            Log.e("Close when", "" + status);
        }
    }

    /**
     * Not synchronized, and returns null whenever the database is not open.
     */
    public DaoSession getDaoSession() {
        return daoSession;
    }
}
