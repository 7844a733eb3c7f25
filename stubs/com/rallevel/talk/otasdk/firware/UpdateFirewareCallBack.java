// Stand-in for the callback of a device vendor's Bluetooth firmware-update (OTA) SDK
// (com.rallevel.talk.otasdk.firware.UpdateFirewareCallBack), written from DeviceUpdateDialog.
package com.rallevel.talk.otasdk.firware;

public interface UpdateFirewareCallBack {

    void onProcess(float progress);

    void onUpdateComplete();

    void onError(int code);
}
