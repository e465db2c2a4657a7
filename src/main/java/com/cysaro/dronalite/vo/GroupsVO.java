package com.cysaro.dronalite.vo;

import java.util.ArrayList;

/**
 * A named group of users to recommend content to. The recommend list handles a group row as a
 * user row (it casts each picked row to UserListVO), so a group is a UserListVO with members.
 */
public class GroupsVO extends UserListVO {
    private static final long serialVersionUID = 1L;

    private ArrayList<UserListVO> usersOfGroup = new ArrayList<>();

    public ArrayList<UserListVO> getUsersOfGroup() {
        return usersOfGroup;
    }
}
