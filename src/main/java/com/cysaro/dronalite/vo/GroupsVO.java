package com.cysaro.dronalite.vo;

import java.io.Serializable;
import java.util.ArrayList;

import app.model.SelectableItem;

/** A named group of users to recommend content to. */
public class GroupsVO implements SelectableItem, Serializable {
    private static final long serialVersionUID = 1L;

    private String name = "";
    private ArrayList<UserListVO> usersOfGroup = new ArrayList<>();
    private int actualIndex;
    private transient boolean checked;
    private transient boolean hide;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<UserListVO> getUsersOfGroup() {
        return usersOfGroup;
    }

    public void setActualIndex(int actualIndex) {
        this.actualIndex = actualIndex;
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
