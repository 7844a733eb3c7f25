/*
 * Builds the session's DAO for LocalBindDevice from the shared config map and registers it, so the
 * session can route calls for that entity class to it. The config is cloned before use, so the
 * identity scope that clear() empties belongs to this session alone.
 */
package com.rallevel.talk.greendao.dao;

import com.rallevel.talk.greendao.bean.LocalBindDevice;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig localBindDeviceDaoConfig;

    private final LocalBindDeviceDao localBindDeviceDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<
            ? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // The map must contain an entry for LocalBindDeviceDao; if it does not, get returns null
        // and the clone call throws before any DAO exists.
        localBindDeviceDaoConfig = daoConfigMap.get(LocalBindDeviceDao.class)
                .clone();
        localBindDeviceDaoConfig.initIdentityScope(type);

        localBindDeviceDao = new LocalBindDeviceDao(localBindDeviceDaoConfig, this);

        registerDao(LocalBindDevice.class, localBindDeviceDao);
    }

    /**
     * Drops cached entities from the identity scope only; rows in the database are left as they
     * are.
     */
    public void clear() {
        localBindDeviceDaoConfig.clearIdentityScope();
    }

    public LocalBindDeviceDao getLocalBindDeviceDao() {
        return localBindDeviceDao;
    }

}
