package com.cysaro.dronalite.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One content or feed item (article, audio, video, pdf, quiz, form, gallery, slides, notification); equal by cid. */
public class DataVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private ArrayList<SlidesVO> _slideList = new ArrayList<>();
    private String appIcon = "";
    private String appId = "";
    private String appNotiTitle = "";
    private String article_source = "";
    private String audio_size = "";
    private String audioUrl = "";
    private String category = "";
    private String cid = "";
    private int comments;
    private String content_downloaddate = "";
    private String contentUrl = "";
    private ArrayList<FormBuilderVO> control_list = new ArrayList<>();
    private String feed_id = "";
    private String feedAuthorUserId = "";
    private String high_size = "";
    private String high_url = "";
    private String html_text = "";
    private ArrayList<GalleryImagesVO> image_url = new ArrayList<>();
    private String inbox_id = "";
    private String info = "";
    private long likes;
    private String low_size = "";
    private String low_url = "";
    private String med_size = "";
    private String med_url = "";
    private String modify_date = "";
    private String notiAppData = "";
    private String notiId = "";
    private String notiTimeStamp = "";
    private String optionalName = "";
    private String question_mode = "";
    private String quiz_mode = "";
    private ArrayList<QuizPagesVO> quizList = new ArrayList<>();
    private List<RecommendedByVO> recommendedBYList = new ArrayList<>();
    private long slideWatchedTime;
    private String speaker = "";
    private String subType = "";
    private String text = "";
    private String textSubtype = "";
    private DataVO thankYouContentVo;
    private String thumburl = "";
    private String time = "";
    private String timeAgo = "";
    private String title = "";
    private String type = "";
    private String upNextCid = "";
    private String userPlusCount = "";
    private boolean bookMarked;
    private boolean can_email;
    private boolean can_recommend;
    private boolean fav;
    private boolean is_direct_link;
    private boolean notification;
    private boolean read;

    public ArrayList<SlidesVO> get_slideList() {
        return _slideList;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppNotiTitle(String appNotiTitle) {
        this.appNotiTitle = appNotiTitle;
    }

    public String getArticle_source() {
        return article_source;
    }

    public String getAudio_size() {
        return audio_size;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getCategory() {
        return category;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getContent_downloaddate() {
        return content_downloaddate;
    }

    public void setContent_downloaddate(String content_downloaddate) {
        this.content_downloaddate = content_downloaddate;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public ArrayList<FormBuilderVO> getControl_list() {
        return control_list;
    }

    public String getFeed_id() {
        return feed_id;
    }

    public String getFeedAuthorUserId() {
        return feedAuthorUserId;
    }

    public String getHigh_size() {
        return high_size;
    }

    public String getHigh_url() {
        return high_url;
    }

    public String getHtml_text() {
        return html_text;
    }

    public ArrayList<GalleryImagesVO> getImage_url() {
        return image_url;
    }

    public String getInbox_id() {
        return inbox_id;
    }

    public String getInfo() {
        return info;
    }

    public long getLikes() {
        return likes;
    }

    public void setLikes(long likes) {
        this.likes = likes;
    }

    public String getLow_size() {
        return low_size;
    }

    public String getLow_url() {
        return low_url;
    }

    public String getMed_size() {
        return med_size;
    }

    public String getMed_url() {
        return med_url;
    }

    public String getModify_date() {
        return modify_date;
    }

    public void setNotiAppData(String notiAppData) {
        this.notiAppData = notiAppData;
    }

    public String getNotiId() {
        return notiId;
    }

    public void setNotiId(String notiId) {
        this.notiId = notiId;
    }

    public void setNotiTimeStamp(String notiTimeStamp) {
        this.notiTimeStamp = notiTimeStamp;
    }

    public String getOptionalName() {
        return optionalName;
    }

    public String getQuestion_mode() {
        return question_mode;
    }

    public String getQuiz_mode() {
        return quiz_mode;
    }

    public ArrayList<QuizPagesVO> getQuizList() {
        return quizList;
    }

    public List<RecommendedByVO> getRecommendedBYList() {
        return recommendedBYList;
    }

    public long getSlideWatchedTime() {
        return slideWatchedTime;
    }

    public void setSlideWatchedTime(long slideWatchedTime) {
        this.slideWatchedTime = slideWatchedTime;
    }

    public String getSpeaker() {
        return speaker;
    }

    public String getSubType() {
        return subType;
    }

    public String getText() {
        return text;
    }

    public String getTextSubtype() {
        return textSubtype;
    }

    public void setTextSubtype(String textSubtype) {
        this.textSubtype = textSubtype;
    }

    public DataVO getThankYouContentVo() {
        return thankYouContentVo;
    }

    public String getThumburl() {
        return thumburl;
    }

    public String getTime() {
        return time;
    }

    public String getTimeAgo() {
        return timeAgo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUpNextCid() {
        return upNextCid;
    }

    public void setUserPlusCount(String userPlusCount) {
        this.userPlusCount = userPlusCount;
    }

    public boolean isBookMarked() {
        return bookMarked;
    }

    public void setBookMarked(boolean bookMarked) {
        this.bookMarked = bookMarked;
    }

    public boolean isCan_email() {
        return can_email;
    }

    public boolean isCan_recommend() {
        return can_recommend;
    }

    public boolean isFav() {
        return fav;
    }

    public void setFav(boolean fav) {
        this.fav = fav;
    }

    public boolean isIs_direct_link() {
        return is_direct_link;
    }

    public void setIs_direct_link(boolean is_direct_link) {
        this.is_direct_link = is_direct_link;
    }

    public boolean isNotification() {
        return notification;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(long comments) {
        this.comments = (int) comments;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataVO && cid != null && cid.equals(((DataVO) o).cid);
    }

    @Override
    public int hashCode() {
        return cid == null ? 0 : cid.hashCode();
    }
}
