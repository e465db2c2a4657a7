package com.cysaro.dronalite.vo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import app.model.SelectableItem;

/** One user in the recommend picker; handed back to the caller as a Parcelable list. */
public class UserListVO implements SelectableItem, Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    private String fuid = "";
    private String name = "";
    private String designation = "";
    private String lastActivityTime = "";
    private int actualIndex;
    // Users come from the server's search, so they exist; only "is_recommend_allowed":"0" turns
    // recommending off.
    private boolean exists = true;
    private boolean recommendongAllowed = true;
    private transient boolean checked;
    private transient boolean hide;

    public UserListVO() {
    }

    protected UserListVO(Parcel in) {
        fuid = in.readString();
        name = in.readString();
        designation = in.readString();
        lastActivityTime = in.readString();
        actualIndex = in.readInt();
        exists = in.readByte() != 0;
        recommendongAllowed = in.readByte() != 0;
        checked = in.readByte() != 0;
        hide = in.readByte() != 0;
    }

    public static final Creator<UserListVO> CREATOR = new Creator<UserListVO>() {
        @Override
        public UserListVO createFromParcel(Parcel in) {
            return new UserListVO(in);
        }

        @Override
        public UserListVO[] newArray(int size) {
            return new UserListVO[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fuid);
        dest.writeString(name);
        dest.writeString(designation);
        dest.writeString(lastActivityTime);
        dest.writeInt(actualIndex);
        dest.writeByte((byte) (exists ? 1 : 0));
        dest.writeByte((byte) (recommendongAllowed ? 1 : 0));
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeByte((byte) (hide ? 1 : 0));
    }

    public String getFuid() {
        return fuid;
    }

    public void setFuid(String fuid) {
        this.fuid = fuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public String getLastActivityTime() {
        return lastActivityTime;
    }

    public void setLastActivityTime(String lastActivityTime) {
        this.lastActivityTime = lastActivityTime;
    }

    public int getActualIndex() {
        return actualIndex;
    }

    public void setActualIndex(int actualIndex) {
        this.actualIndex = actualIndex;
    }

    public boolean isExists() {
        return exists;
    }

    public boolean isRecommendongAllowed() {
        return recommendongAllowed;
    }

    public void setRecommendongAllowed(boolean recommendongAllowed) {
        this.recommendongAllowed = recommendongAllowed;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
