/*
 * Upgrades the schema one version at a time, from oldVersion until newVersion is reached. Each
 * step returns the version it produced. Only version 6 has a step, which drops and recreates every
 * table, so moving from 6 to 7 discards all stored rows.
 */
package com.rallevel.talk.greendao.db;

import com.rallevel.talk.greendao.dao.DaoMaster;

import org.greenrobot.greendao.database.Database;

class DuduTalkDBMigration {
    private final int newVersion;
    private final int oldVersion;
    private final Database db;

    public DuduTalkDBMigration(Database db, final int oldVersion, final int newVersion)  {
        this.db = db;
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
    }

    public void migrate() {
        int version = oldVersion;
        // The loop always runs at least one step; for 6 to 7, migrate6 runs once, returns 7 and
        // the loop ends.
        do {
            version = migrate(version);
        } while (version < newVersion);

        // Rejects a step that goes past the target, such as reaching 7 when newVersion is below 7.
        if (version > newVersion) {
            throw new IllegalStateException("target version is " + newVersion + " result is " + version);
        }
    }

    private int migrate(int version) {

        switch (version) {
            case 6:
                return migrate6();

            default:
                // Any other starting version, including one below 6, aborts the upgrade with this
                // exception.
                throw new IllegalArgumentException("unsupport version " + version);
        }
    }

    private int migrate6() {
        DaoMaster.dropAllTables(db, true);
        DaoMaster.createAllTables(db, true);
        return 7;
    }
}
