package app.notification;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cysaro.dronalite.custom.ImageThumbLayout;

/**
 * View holder of one feed card: the card's views, looked up once by the list adapters and filled
 * by ApiClient.bindView.
 */
public class ItemHolder {

    public TextView adminMessage;
    public ImageView bookmarkButton;
    public RelativeLayout bookmarkSection;
    public LinearLayout bottomLinearLayout;
    public ImageView bottomVertical;
    public TextView buffering;
    public RelativeLayout commentByLayoutUser;
    public ImageThumbLayout commentByUserImage;
    public RelativeLayout commentByUserImageSection;
    public TextView commentLabel;
    public RelativeLayout commentSection;
    public TextView commentsText;
    public TextView commentText;
    public TextView contentModifyDate;
    public RelativeLayout deleteCardSection;
    public TextView duration;
    public ImageView fullScreenButton;
    public RelativeLayout headerSection;
    public TextView hoursAgo;
    public FrameLayout imageGallerySection;
    public View imageIcon;
    public RelativeLayout imageLayout;
    public ImageThumbLayout imageThumbLayout;
    public ImageView likeButton;
    public RelativeLayout likesCommentSection;
    public RelativeLayout likeSection;
    public TextView likesLabel;
    public TextView likesText;
    public ImageView listEndIndicator;
    public TextView listSlide1Title;
    public TextView listSlide2Title;
    public RelativeLayout mainRoot;
    public ImageView middleVertical;
    public TextView minsAgo;
    public TextView minsReadOverlay;
    public RelativeLayout minsReadSection;
    public RelativeLayout newBottomBarLayout;
    public TextView noOfQuestions;
    public ImageView notiAppIcon;
    public View overlayImage;
    public ImageView playButton;
    public RelativeLayout playButtonSection;
    public TextView progressText;
    public TextView questionsText;
    public TextView readUnreadText;
    public ImageView recommendIcon;
    public TextView recommendPlusCount;
    public RelativeLayout recommendSection;
    public View recommendSeparator;
    public RelativeLayout recommendUserLayout;
    public SeekBar seekBar;
    public RelativeLayout seekbarSection;
    public View separator;
    public RelativeLayout textLinkSection;
    public RelativeLayout thumbImageSection;
    public TextView thumbLink;
    public TextView thumbTitle;
    public ImageView topVertical;
    public TextView typeTagView;
    public ImageThumbLayout userImage1;
    public ImageThumbLayout userImage2;
    public RelativeLayout userImageSection1;
    public RelativeLayout userImageSection2;
}
