package com.hz.iriszhao.nxtool;

/**
 * The signed-in customer, stored as Gson JSON by UserInfoManager.
 */
public class UserInfo {
    /**
     * There is no setter; the value comes only from Gson filling the field when the JSON is
     * parsed.
     */
    private String customerName;

    public String getCustomerName() {
        return customerName;
    }
}
