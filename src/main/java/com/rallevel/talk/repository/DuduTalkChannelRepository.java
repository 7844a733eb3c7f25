/*
 * Singleton facade over the channel service. Each method builds a form-field map, signs it through
 * wrapParams, calls the stub and reshapes the reply. Calls that return data go through the
 * response unwrapper and then DuduTalkMaybeToObservable, so a failed result surfaces as
 * DuduTalkApiException and a value is emitted once. Calls without data map the base response to a
 * Completable.
 */
package com.rallevel.talk.repository;

import android.util.ArrayMap;

import com.rallevel.talk.bean.DuduTalkBeforeJoinBean;
import com.rallevel.talk.bean.DuduTalkJoinBean;
import com.rallevel.talk.bean.DuduTalkRoomMemberInfo;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

public class DuduTalkChannelRepository extends DuduTalkBaseRepository<DuduTalkChannelService> {

    /**
     * Built eagerly when the class loads, so the first use of this class creates the Retrofit
     * client and the stub.
     */
    public static final DuduTalkChannelRepository INSTANCE = new DuduTalkChannelRepository();

    private DuduTalkChannelRepository() {
    }

    @Override
    public Class<DuduTalkChannelService> getClassType() {
        return DuduTalkChannelService.class;
    }

    public Observable<DuduTalkBeforeJoinBean> beforeJoin(String appId, String openId, String mobile, String name, String avatar,
                                                         String groupId, String groupName) {
        // wrapParams adds the common parameters and the sign to this same map before it is sent.
        Map<String, String> params = new ArrayMap<>();
        params.put("openId",  openId);
        params.put("mobile", mobile);
        params.put("name", name);
        params.put("avatar", avatar);
        params.put("groupId", groupId);
        params.put("groupName", groupName);
        return stub.beforeJoin(DuduTalkNetworkRepository.instance.wrapParams(params))
                .compose(new DuduTalkApiResponseUnwrapper<DuduTalkBeforeJoinBean>().unwrapApiResponse())
                .flatMapObservable(new DuduTalkMaybeToObservable<>());
    }

    public Observable<DuduTalkJoinBean> join(String id) {
        Map<String, String> params = new ArrayMap<>();
        params.put("id", id);
        return stub.join(DuduTalkNetworkRepository.instance.wrapParams(params))
                .compose(new DuduTalkApiResponseUnwrapper<DuduTalkJoinBean>().unwrapApiResponse())
                .flatMapObservable(new DuduTalkMaybeToObservable<>());
    }

    public Completable speak(String channelId) {
        Map<String, String> params = new ArrayMap<>();
        params.put("channelId", channelId);
        return stub.speak(DuduTalkNetworkRepository.instance.wrapParams(params))
                .flatMapCompletable(DuduTalkBaseApiResponse::toCompletable);
    }

    public Completable speaking(String channelId) {
        Map<String, String> params = new ArrayMap<>();
        params.put("channelId", channelId);
        return stub.speaking(DuduTalkNetworkRepository.instance.wrapParams(params))
                .flatMapCompletable(DuduTalkBaseApiResponse::toCompletable);
    }

    public Completable speakEnd(String channelId) {
        Map<String, String> params = new ArrayMap<>();
        params.put("channelId", channelId);
        return stub.speakEnd(DuduTalkNetworkRepository.instance.wrapParams(params))
                .flatMapCompletable(DuduTalkBaseApiResponse::toCompletable);
    }

    public Completable quit(String channelId) {
        Map<String, String> params = new ArrayMap<>();
        // The quit endpoint takes the channel under the key id, unlike the speak calls, which use
        // channelId.
        params.put("id", channelId);
        return stub.quit(DuduTalkNetworkRepository.instance.wrapParams(params))
                .flatMapCompletable(DuduTalkBaseApiResponse::toCompletable);
    }

    public Observable<List<DuduTalkRoomMemberInfo>> onlineUsers(String channelId) {
        // Adapts the unwrapped Maybe into an Observable that emits the member list once and then
        // completes.
        return onlineUsersMaybe(channelId).flatMapObservable(new DuduTalkMaybeToObservable<>());
    }

    private Maybe<List<DuduTalkRoomMemberInfo>> onlineUsersMaybe(String channelId) {
        Map<String, String> params = new ArrayMap<>();
        params.put("channelId", channelId);
        return stub.onlineUsers(DuduTalkNetworkRepository.instance.wrapParams(params))
                .compose(new DuduTalkApiResponseUnwrapper<List<DuduTalkRoomMemberInfo>>().unwrapApiResponse());
    }
}
