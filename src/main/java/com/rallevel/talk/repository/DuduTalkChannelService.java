/*
 * Retrofit description of the channel endpoints. Every call is a form-encoded POST whose fields
 * come from a signed map, and each reply arrives as a Maybe subscribed on the io scheduler
 * configured by the call adapter.
 */
package com.rallevel.talk.repository;

import com.rallevel.talk.bean.DuduTalkBeforeJoinBean;
import com.rallevel.talk.bean.DuduTalkJoinBean;
import com.rallevel.talk.bean.DuduTalkRoomMemberInfo;

import io.reactivex.Maybe;

import java.util.List;
import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface DuduTalkChannelService {

    @FormUrlEncoded
    @POST("sdk/beforeJoin")
    Maybe<DuduTalkResult<DuduTalkBeforeJoinBean>> beforeJoin(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/channel/join")
    Maybe<DuduTalkResult<DuduTalkJoinBean>> join(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/channel-user/speak")
    Maybe<DuduTalkBaseApiResponse> speak(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/channel-user/speaking")
    Maybe<DuduTalkBaseApiResponse> speaking(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/channel-user/speakEnd")
    Maybe<DuduTalkBaseApiResponse> speakEnd(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/channel/quit")
    Maybe<DuduTalkBaseApiResponse> quit(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("/channel-user/onlineUsers")
    Maybe<DuduTalkResult<List<DuduTalkRoomMemberInfo>>> onlineUsers(@FieldMap Map<String, String> params);

}
