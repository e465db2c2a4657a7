package com.cysaro.dronalite.vo;

/** One like or comment of a content item; equal by comment_id. */
public class LikesCommentsVO {
    private String comment_id;
    private String comment_by_user;
    private String comment_date;
    private String user_comment;
    private String user_id;
    private String user_profile_url;

    public String getComment_id() {
        return comment_id;
    }

    public void setComment_id(String comment_id) {
        this.comment_id = comment_id;
    }

    public String getComment_by_user() {
        return comment_by_user;
    }

    public void setComment_by_user(String comment_by_user) {
        this.comment_by_user = comment_by_user;
    }

    public String getComment_date() {
        return comment_date;
    }

    public void setComment_date(String comment_date) {
        this.comment_date = comment_date;
    }

    public String getUser_comment() {
        return user_comment;
    }

    public void setUser_comment(String user_comment) {
        this.user_comment = user_comment;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_profile_url() {
        return user_profile_url;
    }

    public void setUser_profile_url(String user_profile_url) {
        this.user_profile_url = user_profile_url;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LikesCommentsVO && comment_id != null
                && comment_id.equals(((LikesCommentsVO) o).comment_id);
    }

    @Override
    public int hashCode() {
        return comment_id == null ? 0 : comment_id.hashCode();
    }
}
