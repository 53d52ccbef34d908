/*
 * Carries the user's profile between screens by writing its four strings into a parcel and
 * rebuilding them in the same order in the CREATOR. Nickname and email have setters so an edit
 * screen can change them on its own copy; loginname and phonenum have only getters and are set
 * only by JSON parsing or by unparcelling.
 */
package com.belvolix.cloud.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * User record of the account HTTP API (account/getusermsg), parsed with Gson:
 * {"loginname":"...","nickname":"...","email":"...","phonenum":"..."}. Passed between the profile
 * screens as the "user_data" extra.
 */
public class UserResult implements Parcelable {
    private String loginname;
    private String nickname;
    private String email;
    private String phonenum;

    @Override
    public String toString() {
        return "UserResult{" +
                "loginname='" + loginname + '\'' +
                ", nickname='" + nickname + '\'' +
                ", email='" + email + '\'' +
                ", phonenum='" + phonenum + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order: loginname, nickname, email, phonenum; the CREATOR reads it back the same way.
        dest.writeString(loginname);
        dest.writeString(nickname);
        dest.writeString(email);
        dest.writeString(phonenum);
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild the object, so it
     * must keep that name and type.
     */
    public static final Parcelable.Creator<UserResult> CREATOR = new Parcelable.Creator<UserResult>() {
        @Override
        public UserResult createFromParcel(Parcel source) {
            // The CREATOR is nested in this class, so it can fill the private fields directly
            // without setters; a field written as null is read back as null.
            UserResult user = new UserResult();
            user.loginname = source.readString();
            user.nickname = source.readString();
            user.email = source.readString();
            user.phonenum = source.readString();
            return user;
        }

        @Override
        public UserResult[] newArray(int size) {
            return new UserResult[size];
        }
    };

    public String getLoginname() {
        return loginname;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhonenum() {
        return phonenum;
    }
}
