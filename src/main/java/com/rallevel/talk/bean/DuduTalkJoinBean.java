/*
 * Serializable pair of an integer role type and online user info.
 */
package com.rallevel.talk.bean;

import java.io.Serializable;

public class DuduTalkJoinBean implements Serializable {
    public int roleType;
    public DuduTalkOnlineUserInfo data;
}
