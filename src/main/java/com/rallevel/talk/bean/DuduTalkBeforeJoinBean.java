/*
 * Serializable holder for a reply carrying a result code, message, user data, channel id and
 * token.
 */
package com.rallevel.talk.bean;

import java.io.Serializable;

public class DuduTalkBeforeJoinBean implements Serializable {

    public int result;
    public String msg;
    public DuduTalkOnlineUserInfo data;
    public String channel_id;
    public String token;
}
