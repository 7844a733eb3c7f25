/*
 * Persists bound devices through the greenDAO session from DuduTalkDBManager, with the address as
 * the lookup key. One lazily created instance serves all callers. putLocalBindDevice finds an
 * existing row by address and saves it back, so repeated puts for one address update a single
 * record instead of adding duplicates. The read methods catch exceptions and return null, while
 * findDeviceAutoConnect and the delete step let exceptions from their DAO calls propagate.
 */
package com.rallevel.talk.greendao;

import android.util.Log;

import com.rallevel.talk.DuduTalkMyContact;
import com.rallevel.talk.greendao.bean.LocalBindDevice;
import com.rallevel.talk.greendao.dao.LocalBindDeviceDao;
import com.rallevel.talk.greendao.db.DuduTalkDBManager;

import java.util.List;

public class DuduTalkBindDeviceImpl implements DuduTalkIBindDeviceInterface {

    private static DuduTalkBindDeviceImpl groupInfoImpl;

    /**
     * synchronized stops two threads from each creating an instance on first access.
     */
    public synchronized static DuduTalkBindDeviceImpl getGroupInfoImpl() {
        if (groupInfoImpl == null) {
            groupInfoImpl = new DuduTalkBindDeviceImpl();
        }
        return groupInfoImpl;
    }

    /**
     * 存储已绑定设备信息
     *
     * @param bindDevice
     */
    @Override
    public void saveDeviceInfo(LocalBindDevice bindDevice) {
        if (bindDevice == null) {
            return;
        }
        try {
            // greenDAO save updates the row when the entity already has a key and inserts it
            // otherwise; failures are only printed.
            DuduTalkDBManager.getInstance().getDaoSession().getLocalBindDeviceDao().save(bindDevice);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public List<LocalBindDevice> getDeviceInfoList() {
        try {
            // Returns null rather than an empty list when loading fails.
            return DuduTalkDBManager.getInstance().getDaoSession().getLocalBindDeviceDao().loadAll();
        } catch (Exception e) {
            Log.e("getDeviceInfoList", e.toString());
        }
        return null;
    }

    /**
     * 根据device地址获取已绑定设备
     *
     * @param address
     * @return LocalBindDevice
     */
    public LocalBindDevice findDeviceByAddress(String address) {
        try {
            List<LocalBindDevice> localBindDevices = DuduTalkDBManager.getInstance().getDaoSession().getLocalBindDeviceDao().queryBuilder().where(LocalBindDeviceDao.Properties.Address.eq(address)).list();
            // No match gives null; when several rows share the address, only the first is
            // returned.
            if (localBindDevices == null || localBindDevices.size() == 0) return null;
            return localBindDevices.get(0);
        } catch (Exception e) {
            Log.d(DuduTalkMyContact.LOG_TAG, "findDeviceByAddress  " + e.toString());
        }
        return null;
    }

    /**
     * 获取自动连接设备
     *
     * @param auto true 自动连接
     * @return 无匹配时返回null
     */
    public List<LocalBindDevice> findDeviceAutoConnect(boolean auto) {
        // There is no try block here, so database errors reach the caller; an empty result becomes
        // null, so callers must check for null rather than for an empty list.
        List<LocalBindDevice> localBindDevices = DuduTalkDBManager.getInstance().getDaoSession().getLocalBindDeviceDao().queryBuilder().where(LocalBindDeviceDao.Properties.AutoConnect.eq(auto)).list();
        if (localBindDevices == null || localBindDevices.size() == 0) return null;
        return localBindDevices;
    }


    /**
     * 根据address删除LocalBindDevice
     *
     * @param address
     */
    public void deleteDeviceByAddress(String address) {
        // Goes through findDeviceByAddress, so only the first row with this address is deleted and
        // lookup errors turn into a silent return.
        LocalBindDevice localBindDevice = DuduTalkBindDeviceImpl.getGroupInfoImpl().findDeviceByAddress(address);
        if (localBindDevice == null) {
            return;
        }
        DuduTalkDBManager.getInstance().getDaoSession().getLocalBindDeviceDao().delete(localBindDevice);
    }

    public void putLocalBindDevice(LocalBindDevice bindDevice) {
        /**
         * 首先查询一下getAddress数据库是否已有此key的数据
         */
        LocalBindDevice putBindDevice;

        // bindDevice must be non-null; reusing the row found for its address keeps that row's key,
        // so the save below updates it instead of inserting a second row.
        putBindDevice = DuduTalkBindDeviceImpl.getGroupInfoImpl().findDeviceByAddress(bindDevice.getAddress());
        if (putBindDevice == null) {
            // 若没有则创建一个
            putBindDevice = new LocalBindDevice();
        }

        // Only address, name and autoConnect are copied; other fields of the argument are not
        // stored.
        putBindDevice.setAddress(bindDevice.getAddress());
        putBindDevice.setName(bindDevice.getName());
        putBindDevice.setAutoConnect(bindDevice.getAutoConnect());

        DuduTalkBindDeviceImpl.getGroupInfoImpl().saveDeviceInfo(putBindDevice);
    }
}
