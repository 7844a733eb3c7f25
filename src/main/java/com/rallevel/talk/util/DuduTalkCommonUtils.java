/*
 * Static helpers for app-wide tasks such as toasts, dp and sp to pixel conversion, click
 * throttling, and process and permission checks. Two static fields carry state between calls and
 * are shared by every caller: lastToast, the single toast reused below Android P, and
 * lastClickTime, the time of the last accepted click. The overloads without a context read
 * DuduTalkBaseActivity.mDuduTalkBaseContext, so that field must be set before they run.
 */
package com.rallevel.talk.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.rallevel.talk.activity.DuduTalkBaseActivity;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

public class DuduTalkCommonUtils {

    /**
     * Tests the FLAG_DEBUGGABLE bit of the app's ApplicationInfo. Any exception, such as a null
     * context, gives false.
     */
    public static boolean isDebug(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Below Android P, this one toast is created on the first call and kept for the life of the
     * process; later calls change its text instead of making a new toast.
     */
    private static Toast lastToast;
    public static void showToast(String msg) {
        showToast(DuduTalkBaseActivity.mDuduTalkBaseContext, msg, Toast.LENGTH_SHORT);
    }

    public static void showToast(String tag, String msg) {
        showToast(DuduTalkBaseActivity.mDuduTalkBaseContext, msg, Toast.LENGTH_SHORT);
    }

    /**
     * A null or empty msg shows nothing. On P and later each call makes a new short toast. On
     * older versions only the first call's context is used, and each later text change is posted
     * to the main thread with its errors dropped.
     */
    public static void showToast(Context context, String msg, int len) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }else {
            if (lastToast != null) {
                Completable.fromAction(() -> lastToast.setText(msg))
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> {
                        }, e -> {
                        });
            } else {
                lastToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            }
            lastToast.show();
        }

    }

    public static void showToastWithDrawable(Context context, String text, int drawableID) {
        DuduTalkImageToast.showToast(context, text, drawableID);
    }

    public static void showToastWithDrawable(Context context, String text) {
        DuduTalkImageToast.showToast(context, text, -1);
    }

    /**
     * Uses the given context's display metrics, and the cast truncates: at density 1.5, 3 dp gives
     * 4.5 and returns 4.
     */
    public static  int dip2px(Context context, float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Uses the system display metrics, so no context is needed.
     */
    public static int dp2px(float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
                Resources.getSystem().getDisplayMetrics());
    }

    /**
     * The system metrics also supply the font scale used for sp.
     */
    public static int sp2px(float spValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue,
                Resources.getSystem().getDisplayMetrics());
    }


    private static long lastClickTime;

    /**
     * A click within 1000 ms of the last accepted one returns true and is not recorded, so the
     * window runs from the accepted click. Accepted at t=0: t=400 gives true, t=1200 gives false
     * and becomes the new start. A gap of 0 ms gives false.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (0 < timeD && timeD < 1000) {
            return true;
        }
        lastClickTime = time;
        return false;
    }


    /**
     * The app counts as foreground only when the matching process has IMPORTANCE_FOREGROUND or
     * IMPORTANCE_VISIBLE. If no process matches the package name, the result is false.
     */
    public static boolean isAppForeground(Context context) {
        boolean isBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // the last process entry of this package decides the result
        for (ActivityManager.RunningAppProcessInfo running : processes) {
            if (running.processName.equals(context.getPackageName())) {
                if (running.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND
                        || running.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && running.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                    isBackground = true;
                } else {
                    isBackground = false;
                }
            }
        }
        return !isBackground;
    }

    /**
     * Returns true at the first permission that is not granted. An empty array gives false.
     */
    public static boolean lacksPermission(Context context, String[] permissions) {
        for (String s : permissions) {
            if (ContextCompat.checkSelfPermission(context, s) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }
}
