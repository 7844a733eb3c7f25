/*
 * Robolectric tests of the core rules: request signing, the response unwrapper, the per-user
 * database and the bound-device upsert, plus parsing of a file URL. The database tests open
 * DuduTalkDBManager under a suffix, so each test works on its own file. oldFile writes a file at a
 * chosen older version for the upgrade and refusal cases. closeDb runs after every test so the
 * next one can open a different file.
 */
package com.rallevel.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.rallevel.talk.greendao.DuduTalkBindDeviceImpl;
import com.rallevel.talk.greendao.bean.LocalBindDevice;
import com.rallevel.talk.greendao.db.DuduTalkDBManager;
import com.rallevel.talk.repository.DuduTalkApiException;
import com.rallevel.talk.repository.DuduTalkApiResponseUnwrapper;
import com.rallevel.talk.repository.DuduTalkResult;
import com.rallevel.talk.util.DuduTalkSignUtil;
import com.rallevel.talk.util.DuduTalkUriUtil;

import io.reactivex.Maybe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The sign, the response unwrapper, the per-user database (open, 6 → 7, refusal) and the bound-device upsert; file URLs. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DuduTalkDBManager db = DuduTalkDBManager.getInstance();

    @After
    public void closeDb() {
        // The manager is a singleton, so a database left open would be in use by the next test.
        db.close();
    }

    @Test
    public void signIsMd5OfSortedPairsAndSecret() throws Exception {
        // The keys are put in reverse order, so a sign built from map order instead of sorted
        // order would fail.
        Map<String, String> params = new HashMap<>();
        params.put("b", "2");
        params.put("a", "1");
        // The expected input is the pairs sorted by key and joined with &, followed directly by
        // the secret with no separator.
        byte[] md5 = MessageDigest.getInstance("MD5").digest("a=1&b=2&secret".getBytes(StandardCharsets.UTF_8));
        // BigInteger with signum 1 reads the digest as unsigned, and %032x pads with zeros so a
        // digest with leading zero bytes still gives 32 digits.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), DuduTalkSignUtil.calSign(params, "secret"));
    }

    @Test
    public void unwrapperFailsWithApiExceptionOrEmitsData() {
        DuduTalkResult<String> failed = new DuduTalkResult<>();
        // A non-zero result must fail the Maybe with both the code and the message kept.
        failed.result = 3;
        failed.msg = "频道不存在";
        Maybe.just(failed).compose(new DuduTalkApiResponseUnwrapper<String>().unwrapApiResponse()).test()
                .assertError(e -> e instanceof DuduTalkApiException && ((DuduTalkApiException) e).getResult() == 3
                        && "频道不存在".equals(((DuduTalkApiException) e).getMsg()));
        DuduTalkResult<String> ok = new DuduTalkResult<>();
        // result is left at its default 0, which counts as success, so data is emitted.
        ok.data = "data";
        Maybe.just(ok).compose(new DuduTalkApiResponseUnwrapper<String>().unwrapApiResponse()).test().assertResult("data");
    }

    @Test
    public void newDatabaseIsVersion7AndKeepsOneRowPerAddress() {
        // Deleting first makes sure open creates a new file rather than reopening one from an
        // earlier run.
        app.deleteDatabase("dudu_new.db");
        db.open(app, "new");
        assertEquals(7, version());
        DuduTalkBindDeviceImpl impl = DuduTalkBindDeviceImpl.getGroupInfoImpl();
        impl.putLocalBindDevice(new LocalBindDevice(null, false, "00:11:22:33:44:55", "dudu"));
        // Same address as the row above with new values; the test expects this to update that row,
        // not add a second.
        impl.putLocalBindDevice(new LocalBindDevice(null, true, "00:11:22:33:44:55", "dudu2"));
        // Clearing the identity scope forces the next read to come from the table rather than from
        // cached objects.
        db.getDaoSession().clear();
        List<LocalBindDevice> rows = impl.getDeviceInfoList();
        assertEquals(1, rows.size());
        assertEquals("dudu2", rows.get(0).getName());
        assertTrue(rows.get(0).getAutoConnect());
    }

    @Test
    public void version6IsRecreatedAt7() {
        // A version-6 file with one row; after opening, the test expects an empty table at version
        // 7.
        oldFile("v6", 6);
        db.open(app, "v6");
        assertEquals(7, version());
        assertTrue(DuduTalkBindDeviceImpl.getGroupInfoImpl().getDeviceInfoList().isEmpty());
        // The recreated table still accepts inserts.
        DuduTalkBindDeviceImpl.getGroupInfoImpl().putLocalBindDevice(new LocalBindDevice(null, true, "00:11:22:33:44:66", "dudu"));
        assertEquals(1, DuduTalkBindDeviceImpl.getGroupInfoImpl().getDeviceInfoList().size());
    }

    @Test
    public void unknownOldVersionIsRefused() {
        oldFile("v5", 5);
        // Version 5 is neither 6 nor current, so opening is expected to throw rather than touch
        // the file.
        assertThrows(IllegalArgumentException.class, () -> db.open(app, "v5"));
    }

    @Test
    public void fileUrlKeepsItsPath() {
        // The path of a file URL must come through with its leading slash.
        assertEquals("/sdcard/avatar.jpg", DuduTalkUriUtil.parse("file:///sdcard/avatar.jpg").getPath());
    }

    private int version() {
        // The raw Android handle gives the version stored in the file itself, not the value the
        // code asked for.
        return ((SQLiteDatabase) db.getDaoSession().getDatabase().getRawDatabase()).getVersion();
    }

    /** A file as an older app left it: the device table with one row, at the given version. */
    private void oldFile(String suffix, int version) {
        // The file name follows the same "dudu_" + suffix + ".db" pattern the tests expect open to
        // use.
        File file = app.getDatabasePath("dudu_" + suffix + ".db");
        file.getParentFile().mkdirs();
        file.delete();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The table is made by hand with the column layout the tests expect to see in an older
        // file.
        old.execSQL("CREATE TABLE \"LocalBindDevice\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, \"autoConnect\" INTEGER NOT NULL,"
                + " \"address\" TEXT, \"name\" TEXT)");
        old.execSQL("INSERT INTO \"LocalBindDevice\" (autoConnect, address, name) VALUES (?, ?, ?)", new Object[]{1, "00:11:22:33:44:77", "old"});
        // The version is written into the file header, which is what open compares with the schema
        // version.
        old.setVersion(version);
        old.close();
    }
}
