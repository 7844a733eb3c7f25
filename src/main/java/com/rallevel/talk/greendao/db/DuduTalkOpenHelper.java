/*
 * Opens the database through greenDAO's generated helper and passes every version upgrade to
 * DuduTalkDBMigration. An exception from the migration propagates out of getWritableDb in
 * DuduTalkDBManager.open, which then resets its status to CLOSED.
 */
package com.rallevel.talk.greendao.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.rallevel.talk.greendao.dao.DaoMaster;

import org.greenrobot.greendao.database.Database;

class DuduTalkOpenHelper extends DaoMaster.OpenHelper {

    public DuduTalkOpenHelper(Context context, String name) {
        super(context, name);
    }

    public DuduTalkOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        // A new migration object is made per upgrade and holds the database and both version
        // numbers for its steps.
        DuduTalkDBMigration migration = new DuduTalkDBMigration(db, oldVersion, newVersion);
        migration.migrate();
    }
}
