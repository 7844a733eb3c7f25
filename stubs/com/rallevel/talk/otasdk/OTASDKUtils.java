// Stand-in for a device vendor's Bluetooth firmware-update (OTA) SDK (com.rallevel.talk.otasdk.OTASDKUtils).
// The device's update is not rebuilt: the firmware file is read from start to end off the main thread,
// progress 0..100 follows the bytes read; all callbacks come on the main thread.
package com.rallevel.talk.otasdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.rallevel.talk.otasdk.firware.UpdateFirewareCallBack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class OTASDKUtils {

    /** The file is missing, empty or cannot be read. */
    public static final int ERROR_FILE = 1;

    // One BLE write carries 20 bytes of firmware.
    private static final int PACKET_SIZE = 20;

    private final UpdateFirewareCallBack callBack;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public OTASDKUtils(Context context, UpdateFirewareCallBack callBack) {
        this.callBack = callBack;
    }

    public void updateFirware(String mac, String filePath) {
        new Thread(() -> {
            File file = new File(filePath);
            long length = file.length();
            if (length <= 0) {
                mainHandler.post(() -> callBack.onError(ERROR_FILE));
                return;
            }
            try (InputStream in = new FileInputStream(file)) {
                byte[] packet = new byte[PACKET_SIZE];
                long sent = 0;
                int n;
                while ((n = in.read(packet)) > 0) {
                    sent += n;
                    float progress = sent * 100f / length;
                    mainHandler.post(() -> callBack.onProcess(progress));
                }
                mainHandler.post(callBack::onUpdateComplete);
            } catch (IOException e) {
                mainHandler.post(() -> callBack.onError(ERROR_FILE));
            }
        }).start();
    }
}
