/*
 * Serializable id, nickname and avatar of one room member.
 */
package com.rallevel.talk.bean;

import java.io.Serializable;

public class DuduTalkRoomMemberInfo implements Serializable {
    public String id;
    public String nickName;
    public String avatar;
}
