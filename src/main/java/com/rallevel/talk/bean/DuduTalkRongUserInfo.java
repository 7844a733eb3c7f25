/*
 * Serializable envelope pairing a nested online user info with object name, send time and name
 * strings.
 */
package com.rallevel.talk.bean;

import java.io.Serializable;

public class DuduTalkRongUserInfo implements Serializable {

    public DuduTalkOnlineUserInfo userInfo;
    public String objectName;
    public String sendTime;
    public String name;

    @Override
    public String toString() {
        // Embeds the nested user's own toString output; a null userInfo prints as userInfo=null.
        return "DuduTalkRongUserInfo{" +
                "userInfo=" + userInfo +
                ", objectName='" + objectName + '\'' +
                ", sendTime='" + sendTime + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
