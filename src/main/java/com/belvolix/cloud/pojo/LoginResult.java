package com.belvolix.cloud.pojo;

/**
 * Successful reply of getAccessToken: {"accesstoken":"...","expires_in":7200,"salt":"..."}.
 * expires_in is in seconds; salt is the one the password was stored with.
 */
public class LoginResult {
    private String accesstoken;
    private int expires_in;
    private String salt;

    @Override
    public String toString() {
        return "LoginResult{" +
                "accesstoken='" + accesstoken + '\'' +
                ", expires_in=" + expires_in +
                ", salt='" + salt + '\'' +
                '}';
    }

    public String getAccesstoken() {
        return accesstoken;
    }

    public int getExpires_in() {
        return expires_in;
    }

    public String getSalt() {
        return salt;
    }
}
