/*
 * A Bmob-stored profile whose user name is fixed at construction; only the nickname and city have
 * setters.
 */
package com.hz.iriszhao.nxtool;

import cn.bmob.v3.BmobObject;

/**
 * The profile saved beside each signed-up user.
 */
public class UserInformation extends BmobObject {
    private String userName;
    private String nickName;
    private String city;

    public UserInformation(String userName) {
        this.userName = userName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
