/*
 * Serializable record of an online user, made entirely of public string fields. It has a copy
 * constructor and a toString that lists every field.
 */
package com.rallevel.talk.bean;

import java.io.Serializable;

public class DuduTalkOnlineUserInfo implements Serializable {
    public String id;
    public String openId;
    public String yogoId;
    public String avatar;
    public String nickName;
    public String appId;
    public String gender;
    public String imToken;
    public String deleteTag;
    public String createdAt;
    public String updatedAt;
    public String objectName;

    public String MSG;

    /**
     * Copies all thirteen fields one by one from the source, so a null source throws
     * NullPointerException. Strings are immutable, so sharing the references gives the same result
     * as copying them. This is the only declared constructor, and any field added to the class
     * must also be copied here or the copy will lose it.
     */
    public DuduTalkOnlineUserInfo(DuduTalkOnlineUserInfo duduTalkOnlineUserInfo) {
        this.id = duduTalkOnlineUserInfo.id;
        this.openId = duduTalkOnlineUserInfo.openId;
        this.yogoId = duduTalkOnlineUserInfo.yogoId;
        this.avatar = duduTalkOnlineUserInfo.avatar;
        this.nickName = duduTalkOnlineUserInfo.nickName;
        this.appId = duduTalkOnlineUserInfo.appId;
        this.gender = duduTalkOnlineUserInfo.gender;
        this.imToken = duduTalkOnlineUserInfo.imToken;
        this.deleteTag = duduTalkOnlineUserInfo.deleteTag;
        this.createdAt = duduTalkOnlineUserInfo.createdAt;
        this.updatedAt = duduTalkOnlineUserInfo.updatedAt;
        this.objectName = duduTalkOnlineUserInfo.objectName;
        this.MSG = duduTalkOnlineUserInfo.MSG;
    }

    @Override
    public String toString() {
        // Every field is printed, imToken included, and a null field prints as the text null
        // inside quotes, for example id='null'.
        return "DuduTalkOnlineUserInfo{" +
                "id='" + id + '\'' +
                ", openId='" + openId + '\'' +
                ", yogoId='" + yogoId + '\'' +
                ", avatar='" + avatar + '\'' +
                ", nickName='" + nickName + '\'' +
                ", appId='" + appId + '\'' +
                ", gender='" + gender + '\'' +
                ", imToken='" + imToken + '\'' +
                ", deleteTag='" + deleteTag + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                ", objectName='" + objectName + '\'' +
                ", MSG='" + MSG + '\'' +
                '}';
    }
}
