/*
 * Static wrappers around DuduTalkChannelRepository calls for before-join, join, the online member
 * list, and the speak, speaking, speakEnd and quit requests. Each call runs its request on the
 * RxJava io scheduler and delivers the result on the Android main thread, where the caller's
 * callback runs. Error handlers treat the throwable as a DuduTalkApiException to get a message for
 * toasts and logs. Only the speak and speaking subscriptions are kept, in static fields, so
 * cancelSpeak can dispose them; the other requests run until they finish.
 */
package com.rallevel.talk.internal;

import android.util.Log;

import com.rallevel.talk.DuduTalkMyContact;
import com.rallevel.talk.activity.DuduTalkBaseActivity;
import com.rallevel.talk.bean.DuduTalkBeforeJoinBean;
import com.rallevel.talk.bean.DuduTalkRoomMemberInfo;
import com.rallevel.talk.repository.DuduTalkApiException;
import com.rallevel.talk.repository.DuduTalkChannelRepository;
import com.rallevel.talk.util.DuduTalkCommonUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class DuduTalkHelper {
    /**
     * Holds only the latest speak subscription; a new speak call replaces the reference without
     * disposing the earlier one.
     */
    private static Disposable disposableSpeak;
    private static Disposable disposableSpeaking;

    /**
     * Receives the bean returned by beforeJoin.
     */
    public interface DataHelperCallback {
        void onSuccess(DuduTalkBeforeJoinBean bean);

        void onError();
    }

    /**
     * Receives the online member list.
     */
    public interface ListHelperCallback {
        void onSuccess(List<DuduTalkRoomMemberInfo> list);

        void onError();
    }

    /**
     * Reports only success or failure, with no payload.
     */
    public interface HelperCallback {
        void onSuccess();

        void onError();
    }

    /**
     * 接口 BeforeJoin
     */
    public static void beforeJoin(String appId, String openId, String mobile, String name, String avatar,
                                  String groupId, String groupName, final DataHelperCallback dataHelperCallback) {
        // The subscription is not stored, so this request cannot be cancelled and always runs to
        // completion.
        DuduTalkChannelRepository.INSTANCE.beforeJoin(appId, openId, mobile, name, avatar, groupId, groupName)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(bean ->
                                        dataHelperCallback.onSuccess(bean)
                                , throwable -> {
                                    // On failure, a toast with the server message is shown, then
                                    // onError is called, then the error is logged.
                                    DuduTalkApiException ex = (DuduTalkApiException) throwable;
                                    DuduTalkCommonUtils.showToast("接口 beforeJoin onError：", ex.getMsg());
                                    dataHelperCallback.onError();
                                    Log.e(DuduTalkMyContact.LOG_TAG, "beforeJoin Exception " + ex.getMsg());
                                }
                        );
    }

    /**
     * 接口 join
     */
    public static void join(final HelperCallback helperCallback) {
        // Uses the shared DuduTalkMyContact.channel_id, which must already hold the target channel
        // when this is called.
        DuduTalkChannelRepository.INSTANCE.join(DuduTalkMyContact.channel_id)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(bean -> {
                                    // The response bean is only logged; the callback gets no data
                                    // from it.
                                    Log.e(DuduTalkMyContact.LOG_TAG, "join " + bean.toString());
                                    helperCallback.onSuccess();
                                }
                                , throwable -> {
                                    DuduTalkApiException ex = (DuduTalkApiException) throwable;
                                    DuduTalkCommonUtils.showToast("接口 join onError：", ex.getMsg());
                                    helperCallback.onError();
                                    Log.e(DuduTalkMyContact.LOG_TAG, "join Exception " + ex.getMsg());
                                }
                        );
    }

    /**
     * 接口 getUserList
     */
    public static void getUserList(final ListHelperCallback listHelperCallback) {
        // Also reads the shared channel_id rather than taking a channel as a parameter.
        DuduTalkChannelRepository.INSTANCE.onlineUsers(DuduTalkMyContact.channel_id)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(userList -> {
                                    // Logs the list size before handing the list to the callback.
                                    Log.e(DuduTalkMyContact.LOG_TAG, "userList " + userList.size());
                                    listHelperCallback.onSuccess(userList);
                                }
                                , throwable -> {
                                    DuduTalkApiException ex = (DuduTalkApiException) throwable;
                                    DuduTalkCommonUtils.showToast("接口 onlineUsers onError：", ex.getMsg());
                                    listHelperCallback.onError();
                                    Log.e(DuduTalkMyContact.LOG_TAG, "userList Exception " + ex.getMsg());
                                }
                        );
    }

    /**
     * 接口 speak
     */
    public static void speak(String channelId, final HelperCallback helperCallback) {
        // The request yields no value, so success is just completion; the Disposable is kept so
        // cancelSpeak can stop delivery.
        disposableSpeak = DuduTalkChannelRepository.INSTANCE.speak(channelId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                            Log.e(DuduTalkMyContact.LOG_TAG, "speak success");
                            helperCallback.onSuccess();
                        }
                        , (Throwable throwable) -> {
                            DuduTalkApiException ex = (DuduTalkApiException) throwable;
                            // Unlike the other error paths, this toast uses the base activity's
                            // stored context and a drawable.
                            DuduTalkCommonUtils.showToastWithDrawable(DuduTalkBaseActivity.mDuduTalkBaseContext, ex.getMsg());
                            helperCallback.onError();
                            Log.e(DuduTalkMyContact.LOG_TAG, "speak Exception " + ex.getMsg());
                        }
                );
    }

    /**
     * 接口 speaking
     */
    public static void speaking(String channelId, final HelperCallback helperCallback) {
        // Kept in its own field so it can be cancelled separately from speak.
        disposableSpeaking = DuduTalkChannelRepository.INSTANCE.speaking(channelId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                            Log.e(DuduTalkMyContact.LOG_TAG, "speaking success");
                            helperCallback.onSuccess();
                        }
                        , throwable -> {
                            // No toast on failure here; onError runs before the cast, so the
                            // caller is still notified even if the cast fails.
                            helperCallback.onError();
                            DuduTalkApiException ex = (DuduTalkApiException) throwable;
                            Log.e(DuduTalkMyContact.LOG_TAG, "speaking Exception " + ex.getMsg());
                        }
                );
    }

    /**
     * 接口 speakEnd
     */
    public static void speakEnd(String channelId) {
        // Fire-and-forget: success and failure are only logged, and there is no callback.
        DuduTalkChannelRepository.INSTANCE.speakEnd(channelId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> Log.e(DuduTalkMyContact.LOG_TAG, "speakEnd success")
                                , throwable -> {
                                    DuduTalkApiException ex = (DuduTalkApiException) throwable;
                                    Log.e(DuduTalkMyContact.LOG_TAG, "speakEnd Exception " + ex.getMsg());
                                }
                        );
    }

    /**
     * 接口 quit
     */
    public static void quit(String channelId) {
        // Like speakEnd, the result is only logged, at debug level on success.
        DuduTalkChannelRepository.INSTANCE.quit(channelId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> Log.d(DuduTalkMyContact.LOG_TAG, "quit  success ")
                                , throwable -> {
                                    DuduTalkApiException ex = (DuduTalkApiException) throwable;
                                    Log.e(DuduTalkMyContact.LOG_TAG, "quit Exception " + ex.getMsg());
                                }
                        );
    }

    /**
     * 取消正在执行的请求,不论他是否已经执行成功
     */
    public static void cancelSpeak() {
        // The null checks cover calls made before any speak or speaking request. After dispose,
        // neither onSuccess nor onError reaches the caller's callback. The fields keep their
        // disposed references, so a second cancel does nothing.
        if (null != disposableSpeak && !disposableSpeak.isDisposed()) {
            Log.d(DuduTalkMyContact.LOG_TAG, "cancelSpeak disposableSpeak  dispose ");
            disposableSpeak.dispose();
        }
        if (null != disposableSpeaking && !disposableSpeaking.isDisposed()) {
            Log.d(DuduTalkMyContact.LOG_TAG, "cancelSpeak disposableSpeaking  dispose ");
            disposableSpeaking.dispose();
        }
    }

}
