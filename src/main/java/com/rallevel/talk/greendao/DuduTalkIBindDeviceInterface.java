/*
 * Declares the basic store and list operations for bound devices, implemented by
 * DuduTalkBindDeviceImpl.
 */
package com.rallevel.talk.greendao;

import com.rallevel.talk.greendao.bean.LocalBindDevice;

import java.util.List;

public interface DuduTalkIBindDeviceInterface {

    void saveDeviceInfo(LocalBindDevice localBindDevice);

    List<LocalBindDevice> getDeviceInfoList();
}
