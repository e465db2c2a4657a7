package com.cysaro.dronalite.vo;

import java.io.Serializable;
import java.util.ArrayList;

/** The session meta: app settings, the signed-in user, home categories and action buttons. */
public class MetaVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private AppVO applicationVO = new AppVO();
    private UserRegistrationDetailsVO userVO = new UserRegistrationDetailsVO();
    private ArrayList<CategoryVO> categoryarray = new ArrayList<>();
    private ArrayList<CategoryVO> actionarray = new ArrayList<>();
    private boolean migrationDone;

    public AppVO getApplicationVO() {
        return applicationVO;
    }

    public void setApplicationVO(AppVO applicationVO) {
        this.applicationVO = applicationVO;
    }

    public UserRegistrationDetailsVO getUserVO() {
        return userVO;
    }

    public void setUserVO(UserRegistrationDetailsVO userVO) {
        this.userVO = userVO;
    }

    public ArrayList<CategoryVO> getCategoryarray() {
        return categoryarray;
    }

    public void setCategoryarray(ArrayList<CategoryVO> categoryarray) {
        this.categoryarray = categoryarray;
    }

    public ArrayList<CategoryVO> getActionarray() {
        return actionarray;
    }

    public void setActionarray(ArrayList<CategoryVO> actionarray) {
        this.actionarray = actionarray;
    }

    public boolean isMigrationDone() {
        return migrationDone;
    }

    public void setMigrationDone(boolean migrationDone) {
        this.migrationDone = migrationDone;
    }
}
