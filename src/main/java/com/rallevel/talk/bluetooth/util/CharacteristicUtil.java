/*
 * Searches the services that a connected GATT client has discovered for specific characteristics,
 * such as device information strings, battery, button notifications, or any given service and
 * characteristic pair. It can also enable notifications on a characteristic by writing its client
 * configuration descriptor. Every lookup walks the service list, keeps services whose UUID
 * matches, then scans their characteristics and returns the first hit or null. Lookups find
 * nothing until service discovery has filled that list. Two public static fields, set through
 * their setters, let other code share the current connection and battery characteristic.
 */
package com.rallevel.talk.bluetooth.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.rallevel.talk.bluetooth.Common;

import java.util.List;
import java.util.UUID;

/**
 * 蓝牙特征查找及开启Notification的工具类
 */
public class CharacteristicUtil {
    private static String TAG = "CharacteristicUtil";

    /**
     * 外围设备的蓝牙栈
     */
    public static BluetoothGatt bluetoothGatt;

    /**
     * 电池电量通知
     */
    public static BluetoothGattCharacteristic batteryCharacteristic;

    /**
     * 软件版本特征
     *
     * @param bluetoothGatt
     */
    public static BluetoothGattCharacteristic getSoftwareRevisionStringCharacteristic(BluetoothGatt bluetoothGatt) {
        // A null client yields null just like a failed search, so callers cannot tell the two
        // apart.
        if (bluetoothGatt == null) {
            return null;
        }
        // getServices is empty until service discovery has completed, so calling this earlier
        // falls through to null.
        List<BluetoothGattService> bluetoothGattServices = bluetoothGatt.getServices();
        for (BluetoothGattService bluetoothGattService : bluetoothGattServices) {
            Log.d(TAG, "onServicesDiscovered: service:  " + bluetoothGattService.getUuid());
            // 是否有设备信息服务
            if (bluetoothGattService.getUuid().toString().equals(Common.DEVICE_INFORMATION)) {
                List<BluetoothGattCharacteristic> characteristicList = bluetoothGattService.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristicList) {
                    // UUID.toString yields lowercase hex, so this check and the service check
                    // above match only if the constants are written in lowercase.
                    if (characteristic.getUuid().toString().equals(Common.SOFTWARE_REVISION_STRING)) {
                        return characteristic;
                    }
                }
            }
        }
        // Reached when no device information service exists or none of its characteristics has
        // this UUID.
        return null;
    }

    /**
     * 制造商名称特征
     *
     * @param bluetoothGatt
     */
    public static BluetoothGattCharacteristic getManufacturerNameStringCharacteristic(BluetoothGatt bluetoothGatt) {
        if (bluetoothGatt == null) {
            return null;
        }
        List<BluetoothGattService> bluetoothGattServices = bluetoothGatt.getServices();
        for (BluetoothGattService bluetoothGattService : bluetoothGattServices) {
            Log.d(TAG, "onServicesDiscovered: service:  " + bluetoothGattService.getUuid());
            // 是否有设备信息服务
            if (bluetoothGattService.getUuid().toString().equals(Common.DEVICE_INFORMATION)) {
                List<BluetoothGattCharacteristic> characteristicList = bluetoothGattService.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristicList) {
                    // Same search as the software revision lookup; only the characteristic
                    // constant differs.
                    if (characteristic.getUuid().toString().equals(Common.MANUFACTURER_NAME)) {
                        return characteristic;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 型号特征
     *
     * @param bluetoothGatt
     */
    public static BluetoothGattCharacteristic getModelNumberStringCharacteristic(BluetoothGatt bluetoothGatt) {
        if (bluetoothGatt == null) {
            return null;
        }
        List<BluetoothGattService> bluetoothGattServices = bluetoothGatt.getServices();
        for (BluetoothGattService bluetoothGattService : bluetoothGattServices) {
            Log.d(TAG, "onServicesDiscovered: service:  " + bluetoothGattService.getUuid());
            // 是否有设备信息服务
            if (bluetoothGattService.getUuid().toString().equals(Common.DEVICE_INFORMATION)) {
                List<BluetoothGattCharacteristic> characteristicList = bluetoothGattService.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristicList) {
                    // Same search again, matching the model number constant.
                    if (characteristic.getUuid().toString().equals(Common.MODEL_NUMBER)) {
                        return characteristic;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 获取按键通知特征
     *
     * @param bluetoothGatt
     */
    public static BluetoothGattCharacteristic getButtonNotifyCharacteristic(BluetoothGatt bluetoothGatt) {
        if (bluetoothGatt == null) {
            return null;
        }
        List<BluetoothGattService> bluetoothGattServices = bluetoothGatt.getServices();
        for (BluetoothGattService bluetoothGattService : bluetoothGattServices) {
            // 是否有按键服务
            if (bluetoothGattService.getUuid().toString().equals(Common.BASE_SERVICE_UUID)) {
                List<BluetoothGattCharacteristic> characteristicList = bluetoothGattService.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristicList) {
                    Log.d(TAG, "onServicesDiscovered: characteristic:  " + bluetoothGattService.getUuid());
                    // Compares UUID values, so letter case in the UUID string does not matter here,
                    // unlike the string comparisons elsewhere.
                    if (characteristic.getUuid().compareTo(UUID.fromString(Common.BUTTON_NOTIFY)) == 0) {
                        return characteristic;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 获取指定uuid的特征
     *
     * @param bluetoothGatt
     */
    public static BluetoothGattCharacteristic getCharacteristic(BluetoothGatt bluetoothGatt, String serviceUUID, String characteristicUUID) {
        if (bluetoothGatt == null) {
            return null;
        }
        List<BluetoothGattService> bluetoothGattServices = bluetoothGatt.getServices();
        for (BluetoothGattService bluetoothGattService : bluetoothGattServices) {
            // The service is matched by string, so serviceUUID must be given in lowercase
            // canonical form, while the characteristic is parsed and compared as a UUID value.
            if (bluetoothGattService.getUuid().toString().equals(serviceUUID)) {
                List<BluetoothGattCharacteristic> characteristicList = bluetoothGattService.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristicList) {
                    Log.d(TAG, "onServicesDiscovered: characteristic:  " + bluetoothGattService.getUuid());
                    // UUID.fromString runs for every characteristic scanned and throws
                    // IllegalArgumentException for a malformed characteristicUUID, but only once a
                    // matching service with characteristics is reached.
                    if (characteristic.getUuid().compareTo(UUID.fromString(characteristicUUID)) == 0) {
                        return characteristic;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 设置指定开启BluetoothGattCharacteristic  notification  通知数据
     *
     * @param CCCD 要写入的描述符uuid
     */
    public static boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, UUID CCCD) {
        if (gatt == null || characteristic == null || CCCD == null) {
            return false;
        }
        // Enables delivery to the local callback only; the device starts sending once its CCCD
        // holds the enable value, hence the descriptor write below.
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        // Null when the characteristic has no descriptor with the given UUID.
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(CCCD);
        if (clientConfig == null) {
            return false;
        }
        if (!clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return false;
        }
        // writeDescriptor only queues the write and returns false if the stack rejects it; the
        // outcome arrives later in the onDescriptorWrite callback.
        return gatt.writeDescriptor(clientConfig);
    }


    /**
     * Same service-then-characteristic string search as the device information lookups, against
     * the battery constants; the result can be kept through setBatteryCharacteristic.
     */
    public static BluetoothGattCharacteristic getBatteryCharacteristic(BluetoothGatt gatt) {
        if (gatt == null) {
            return null;
        }
        List<BluetoothGattService> bluetoothGattServices = gatt.getServices();
        for (BluetoothGattService bluetoothGattService : bluetoothGattServices) {
            Log.d(TAG, "onServicesDiscovered: service:  " + bluetoothGattService.getUuid());
            // 是否有电池服务
            if (bluetoothGattService.getUuid().toString().equals(Common.BATTERY_UUID)) {
                List<BluetoothGattCharacteristic> characteristicList = bluetoothGattService.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristicList) {
                    if (characteristic.getUuid().toString().equals(Common.BATTERY_INFORMATION)) {
                        return characteristic;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Stores the connection in the shared static field; the lookup methods here take their own
     * gatt argument and do not read it.
     */
    public static void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        CharacteristicUtil.bluetoothGatt = bluetoothGatt;
    }

    /**
     * Overwrites any earlier value in the public static field, which stays null until this is
     * called.
     */
    public static void setBatteryCharacteristic(BluetoothGattCharacteristic characteristic) {
        batteryCharacteristic = characteristic;
    }
}
