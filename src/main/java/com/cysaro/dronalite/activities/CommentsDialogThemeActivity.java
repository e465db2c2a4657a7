/*
 * Shows a dialog-styled screen for one content item with two panels, a comment list and a list of
 * users who liked it, and lets the user post a comment or toggle a like. onCreate reads the item's
 * ids and starting counts from intent extras, then starts LikesCountTask, which posts a JSON
 * request to Community.aspx and feeds the likes_list reply into populateLikes, and a
 * CommentsLoadTask for the comments. Like taps go out through Utils.sendLikeRequest; an
 * "action_update_likes_views" broadcast received by UpdateReceiver flips the stored like state and
 * updates the likes list through runnables on the handler. The string fields likesCount and
 * commentsCount are shared by listeners, tasks and runnables, and setActivityResult reports them
 * back through the result intent and a local broadcast. The receiver is registered in onResume and
 * unregistered in onDestroy.
 */
package com.cysaro.dronalite.activities;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.dronalite.vo.LikesCommentsVO;
import com.cysaro.ijp.R;

import app.data.AppDatabase;
import app.image.ImageLoader;
import app.net.ApiClient;
import app.notification.AppSession;
import app.tasks.CommentsLoadTask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Keeps all screen state in fields shared by the inner listener, adapter, task and receiver
 * classes, which reach them through CommentsDialogThemeActivity.this; pause handling comes from
 * AbstractAppPauseActivity and the Utils.isPaused flag checked in onBackPressed.
 */
public class CommentsDialogThemeActivity extends AbstractAppPauseActivity {
    public static final String logTag = CommentsDialogThemeActivity.class.getSimpleName();
    public ApiClient apiClient;
    public EditText commentInput;
    public ListView commentsListView;
    public RelativeLayout commentsSection;
    /**
     * Filled from the "channel_id" extra and sent as channel_id in every LikesCountTask request.
     */
    public String channelId;
    /**
     * Filled from the "cid" extra; it keys the AppDatabase like and content lookups, the cid of
     * every server request and the cid in the count broadcast from setActivityResult.
     */
    public String commentId;
    public CommentsAdapter commentsAdapter;
    public RelativeLayout commentsLayout;
    public RelativeLayout commentCountSection, sendCommentSection, writeCommentSection;
    public RelativeLayout downloadSection;
    public RelativeLayout closeSection;
    public RelativeLayout fullScreen;
    public TextView firstCommentHint;
    public TextView firstLikeHint;
    /**
     * Read from the "listItemPosition" extra and handed back unchanged as "listItemPos" in the
     * result intent.
     */
    public String listItemPosition;
    public GifImageView progressBar;
    public Typeface semiBoldTypeface;
    public Typeface mediumTypeface;
    /**
     * Holds the most recent CommentsLoadTask started for loading likes or adding a comment; each
     * new start replaces the reference.
     */
    public CommentsLoadTask likeRequestTask;
    /**
     * Backing list for LikesAdapter; created in onCreate, rebuilt by populateLikes and edited in
     * place by the UpdateReceiver runnables, so the list view must be notified after each change.
     */
    public ArrayList<LikesCommentsVO> likes;
    public ListView likesListView;
    /**
     * Decimal string parsed with Integer.parseInt wherever it is used. The "0" default holds only
     * when the activity has no extras; with extras it takes the "likesCount" value, which is null
     * when the key is absent, and a null here makes each parse throw NumberFormatException.
     */
    public String likesCount = "0";
    public RelativeLayout likesLayout, topBarLikesLayout;
    /**
     * Same string form as likesCount; SendCommentClickListener adds one per posted comment, and
     * setActivityResult reports this value rather than the size of the comments list.
     */
    public String commentsCount = "0";
    public RelativeLayout topBar;
    public RelativeLayout topBarCommentSection;
    public TextView topBarCommentsCount;
    public int screenHeight, screenWidth;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it by
     * UpdateReceiver run on that thread and may touch views.
     */
    public Handler handler = new Handler();
    public ImageView userIcon, likeIcon;
    /**
     * Backing list for CommentsAdapter, created in onCreate; addComment appends locally posted
     * comments to it.
     */
    public ArrayList<LikesCommentsVO> comments;
    /**
     * From the "fromNotifications" extra; when true, onCreate does not show the
     * be-first-to-comment hint even with a zero count.
     */
    public boolean fromNotifications = false;
    /**
     * From the "notificationType" extra; "COMMENT_KF" and "LIKE_KF" choose which panel onCreate
     * shows, and any other value leaves the layout default.
     */
    public String notificationType = "";
    public UpdateReceiver likesReceiver;
    public SharedPreferences pauseResumePrefs;
    /**
     * topBarLikes and topBarLikesAlt are always set together to the same count label, with the
     * plural string for counts above one.
     */
    public TextView topBarLikes, topBarLikesAlt, worthItText;
    /**
     * From the "uid" extra; compared, ignoring case, against the trimmed uid of each like to find
     * the current user's entries.
     */
    public String userId;
    public LinearLayout worthItSection;
    /**
     * Reloaded from AppDatabase by device id on each like tap and passed to Utils.sendLikeRequest.
     */
    public String likeId = "";

    /**
     * Closes the dialog after storing the counts in the result; DownloadClickListener runs the
     * same three steps.
     */
    class CloseClickListener implements View.OnClickListener {
        CloseClickListener() {
        }

        @Override
        public void onClick(View view) {
            // setResult only reaches the caller when it is called before finish, so the counts are
            // stored first.
            CommentsDialogThemeActivity.this.setActivityResult(-1);
            CommentsDialogThemeActivity.this.finish();
            // No enter animation and zoom_out as the exit animation; it has to follow finish to
            // apply to this transition.
            CommentsDialogThemeActivity.this.overridePendingTransition(0, R.anim.zoom_out);
        }
    }

    class DownloadClickListener implements View.OnClickListener {
        DownloadClickListener() {
        }

        @Override
        public void onClick(View view) {
            CommentsDialogThemeActivity.this.setActivityResult(-1);
            CommentsDialogThemeActivity.this.finish();
            CommentsDialogThemeActivity.this.overridePendingTransition(0, R.anim.zoom_out);
        }
    }

    /**
     * Attached to the comment count section in onCreate; its onClick is empty, so a tap there
     * changes nothing.
     */
    class CommentCountClickListener implements View.OnClickListener {
        CommentCountClickListener() {
        }

        @Override
        public void onClick(View view) {
        }
    }

    /**
     * Attached to topBarCommentSection; swaps to the likes panel, hides the keyboard and slides
     * the panel in from the left.
     */
    class ShowLikesClickListener implements View.OnClickListener {

        ShowLikesClickListener() {
        }

        @Override
        public void onClick(View view) {
            CommentsDialogThemeActivity.this.commentsLayout.setVisibility(View.GONE);
            CommentsDialogThemeActivity.this.likesLayout.setVisibility(View.VISIBLE);
            // The try covers both the keyboard call and the parse: a non-numeric or null
            // likesCount leaves the be-first-to-like hint as it was instead of ending the click
            // handling.
            try {
                ((InputMethodManager) CommentsDialogThemeActivity.this.getSystemService("input_method")).hideSoftInputFromWindow(CommentsDialogThemeActivity.this.getWindow().getDecorView().getWindowToken(), 0);
                // With likesCount "3" the hint is hidden; with "0" its visibility is left
                // untouched.
                if (Integer.parseInt(CommentsDialogThemeActivity.this.likesCount) > 0) {
                    CommentsDialogThemeActivity.this.firstLikeHint.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }
            CommentsDialogThemeActivity.this.likesLayout.setAnimation(AnimationUtils.loadAnimation(CommentsDialogThemeActivity.this, R.anim.slide_in_left));
            // The likes list view gets an adapter only from populateLikes or the UpdateReceiver
            // runnables, so a null adapter means no like list has been shown yet, and a getLikes
            // request is started through CommentsLoadTask with the item's cid.
            if (CommentsDialogThemeActivity.this.likesListView.getAdapter() == null) {
                CommentsDialogThemeActivity.this.likeRequestTask = (CommentsLoadTask) new CommentsLoadTask(CommentsDialogThemeActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{CommentsDialogThemeActivity.this.commentId, "getLikes"});
            } else {
                CommentsDialogThemeActivity.this.commentsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Attached to commentsSection; returns from the likes panel to the comment list, sliding the
     * likes panel out to the right.
     */
    class ShowCommentsClickListener implements View.OnClickListener {
        ShowCommentsClickListener() {
        }

        @Override
        public void onClick(View view) {
            // The hint is hidden first and shown again only if the comment list is empty, so it
            // follows the list rather than the starting count.
            CommentsDialogThemeActivity.this.firstCommentHint.setVisibility(View.GONE);
            try {
                if (CommentsDialogThemeActivity.this.comments.size() <= 0) {
                    CommentsDialogThemeActivity.this.firstCommentHint.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
            }
            CommentsDialogThemeActivity.this.likesLayout.setVisibility(View.GONE);
            CommentsDialogThemeActivity.this.likesLayout.setAnimation(AnimationUtils.loadAnimation(CommentsDialogThemeActivity.this, R.anim.slide_out_right));
            CommentsDialogThemeActivity.this.commentsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Attached to worthItSection; sends a like or an unlike for the current content depending on
     * its isFav flag, which onCreate and populateLikes set from the stored like state.
     */
    class LikeClickListener implements View.OnClickListener {
        LikeClickListener() {
        }

        @Override
        public void onClick(View view) {
            // Looked up again on each tap, keyed by this device's id.
            CommentsDialogThemeActivity.this.likeId = AppDatabase.getInstance().getLikeId(AppSession.getInstance().getDeviceId(CommentsDialogThemeActivity.this.getApplicationContext()), CommentsDialogThemeActivity.this.getApplicationContext());
            Utils.logMessage("d",  "is fav==", "==" + AppSession.getInstance().getCurrentContent().isFav());
            // Shown while the request runs; LikeAddedRunnable and LikeRemovedRunnable hide it
            // again.
            CommentsDialogThemeActivity.this.progressBar.setVisibility(View.VISIBLE);
            if (CommentsDialogThemeActivity.this.firstLikeHint.getVisibility() == View.VISIBLE) {
                CommentsDialogThemeActivity.this.firstLikeHint.setVisibility(View.GONE);
            }
            // Toggle the like state on the server
            if (!AppSession.getInstance().getCurrentContent().isFav()) {
                // "1" asks for a like when the content is not yet a favourite and "0" below
                // removes it; the else-if tests the same flag, so one request is sent per tap.
                Utils.sendLikeRequest(CommentsDialogThemeActivity.this, AppSession.getInstance().getCurrentCid(), CommentsDialogThemeActivity.this.userId, CommentsDialogThemeActivity.this.likeId, "1", "setLike");
            } else if (AppSession.getInstance().getCurrentContent().isFav()) {
                Utils.sendLikeRequest(CommentsDialogThemeActivity.this, AppSession.getInstance().getCurrentCid(), CommentsDialogThemeActivity.this.userId, CommentsDialogThemeActivity.this.likeId, "0", "setLike");
            }
        }
    }

    /**
     * Posts the typed comment: it appears in the list at once from a locally built entry, the
     * item's stored comment count is raised, and the server request runs in the background.
     */
    class SendCommentClickListener implements View.OnClickListener {
        SendCommentClickListener() {
        }

        @Override
        public void onClick(View view) {
            String profile;
            String uid = "";
            try {
                // The uid put on the local entry is the last path segment of the profile image
                // URL; "img/42.jpg" gives "42.jpg", and a URL with no '/' is used whole because
                // lastIndexOf returns -1 and the substring starts at 0.
                profile = AppSession.getInstance().getMetaVO().getUserVO().getUser_profile_image();
                uid = profile.substring(profile.lastIndexOf('/') + 1);
            } catch (Exception e) {
                // Any exception in the session lookup, such as a null image URL, falls back to
                // "default_profile" and leaves uid empty.
                profile = "default_profile";
            }
            // The keyboard is hidden before the input is checked, so it closes even when nothing
            // is posted.
            try {
                ((InputMethodManager) CommentsDialogThemeActivity.this.getSystemService("input_method")).hideSoftInputFromWindow(CommentsDialogThemeActivity.this.getWindow().getDecorView().getWindowToken(), 0);
            } catch (Exception e2) {
            }
            // Text that is empty after trimming, or a device without network, posts nothing and
            // leaves the typed text in the box.
            if (!CommentsDialogThemeActivity.this.commentInput.getText().toString().trim().equals("") && Utils.isNetworkAvailable(CommentsDialogThemeActivity.this.getApplicationContext())) {
                LikesCommentsVO dto = new LikesCommentsVO();
                String comment = CommentsDialogThemeActivity.this.commentInput.getText().toString();

                // Both branches build the same entry; the empty-list branch additionally attaches
                // commentsAdapter to the list view before adding.
                if (CommentsDialogThemeActivity.this.comments.size() != 0) {
                    // Stored percent-encoded because CommentsAdapter.getView decodes it with
                    // URLDecoder; "hi there" becomes "hi%20there" here and "hi there" again on
                    // screen.
                    dto.setUser_comment(Uri.encode(comment));
                    try {
                        String timess = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                        dto.setUser_profile_url(profile);
                        dto.setUser_id(uid);
                        dto.setComment_id("");
                        // The formatted timestamp is replaced by "now" on the next line, and
                        // getView shows its just-posted label for "now"; the catch leaves an empty
                        // date, which getView treats the same way.
                        dto.setComment_date(timess);
                        dto.setComment_date("now");
                    } catch (Exception e3) {
                        dto.setComment_date("");
                    }
                    dto.setComment_by_user(AppSession.getInstance().getMetaVO().getUserVO().getName());
                    CommentsDialogThemeActivity.this.commentsAdapter.addComment(dto);
                    // Selecting the position equal to the list size moves the list to its end,
                    // where the new entry was appended.
                    CommentsDialogThemeActivity.this.commentsListView.setSelection(CommentsDialogThemeActivity.this.comments.size());
                } else {
                    CommentsDialogThemeActivity.this.commentsListView.setAdapter(CommentsDialogThemeActivity.this.commentsAdapter);
                    dto.setUser_comment(Uri.encode(comment));
                    dto.setComment_id("");
                    try {
                        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                        dto.setComment_date(time);
                        dto.setComment_date("now");
                    } catch (Exception e2) {
                        dto.setComment_date("");
                    }
                    dto.setComment_by_user(AppSession.getInstance().getMetaVO().getUserVO().getName());
                    dto.setUser_profile_url(profile);
                    dto.setUser_id(uid);
                    CommentsDialogThemeActivity.this.commentsAdapter.addComment(dto);
                    CommentsDialogThemeActivity.this.commentsListView.setSelection(CommentsDialogThemeActivity.this.comments.size());
                }
                // The comment count in the local content record, where the content was opened and
                // stored, is raised by one before the server request is sent.
                DataVO liveLikeCount = AppDatabase.getInstance().getContentData(CommentsDialogThemeActivity.this.commentId);
                // getContentData returns null when nothing is stored for this cid, and the stored
                // count is then left alone.
                if (liveLikeCount != null) {
                    Utils.logMessage("d", "if datavo not null", "" + liveLikeCount.toString());
                    Utils.logMessage("d", "currentcomments", "=" + liveLikeCount.getComments());
                    // A stored count of 4 becomes 5 and is written back under the same cid.
                    liveLikeCount.setComments(liveLikeCount.getComments() + 1L);
                    AppDatabase.getInstance().updateContent(CommentsDialogThemeActivity.this.commentId, liveLikeCount);
                }
                // The raw text, not the encoded copy, goes to the server as the third parameter,
                // and the task gets an extra true argument in its constructor.
                CommentsDialogThemeActivity.this.likeRequestTask = (CommentsLoadTask) new CommentsLoadTask(CommentsDialogThemeActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{CommentsDialogThemeActivity.this.commentId, "addComment", comment});
                CommentsDialogThemeActivity.this.commentInput.setText("");
                // Example: "3" becomes "4"; this string, not the list size, is what
                // setActivityResult hands back to the caller.
                CommentsDialogThemeActivity.this.commentsCount = Integer.toString(Integer.parseInt(CommentsDialogThemeActivity.this.commentsCount) + 1);
            }
        }
    }

    /**
     * Shows one row per like, with name and round avatar only; it reads the activity's likes list
     * directly, so changes to that list appear after notifyDataSetChanged.
     */
    public class LikesAdapter extends BaseAdapter {
        public LayoutInflater inflater1;

        class LikeRowClickListener implements View.OnClickListener {
            LikeRowClickListener() {
            }

            @Override
            public void onClick(View v) {
            }
        }

        public LikesAdapter() {
            this.inflater1 = LayoutInflater.from(CommentsDialogThemeActivity.this);
            new ImageLoader(CommentsDialogThemeActivity.this);
        }

        @Override
        public int getCount() {
            return CommentsDialogThemeActivity.this.likes.size();
        }

        @Override
        public Object getItem(int arg0) {
            return CommentsDialogThemeActivity.this.likes.get(arg0);
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            try {
                LikesCommentsVO data = (LikesCommentsVO) getItem(position);
                // A new row is inflated on every call, replacing the recycled view the list passes
                // in.
                v = this.inflater1.inflate(R.layout.comments_item_layout_new, null);
                TextView description = (TextView) v.findViewById(R.id.user_commentText);
                TextView tvLayoutId = (TextView) v.findViewById(R.id.hoursAgo);
                RelativeLayout sectionId = (RelativeLayout) v.findViewById(R.id.commentSection);
                tvLayoutId.setVisibility(View.GONE);
                View sep = v.findViewById(R.id.listSeperator);
                // The separator is hidden under the last row only; with 3 likes, position 2 has
                // none.
                if (position == CommentsDialogThemeActivity.this.likes.size() - 1) {
                    sep.setVisibility(View.GONE);
                } else {
                    sep.setVisibility(View.VISIBLE);
                }
                final ImageView image = (ImageView) v.findViewById(R.id.imageicon);
                RelativeLayout imgLayout = (RelativeLayout) v.findViewById(R.id.imageLayout);
                // Rules 15 and 1 are RelativeLayout.CENTER_VERTICAL and RelativeLayout.RIGHT_OF,
                // placing the name block vertically centred to the right of the avatar, with 10 dp
                // of left and bottom padding.
                RelativeLayout.LayoutParams sectionLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                sectionLayoutParams.addRule(15);
                sectionLayoutParams.addRule(1, R.id.imageLayout);
                sectionId.setLayoutParams(sectionLayoutParams);
                sectionId.setPadding(Utils.dpToPx(CommentsDialogThemeActivity.this, 10), 0, 0, Utils.dpToPx(CommentsDialogThemeActivity.this, 10));
                image.setVisibility(View.VISIBLE);
                description.setTypeface(CommentsDialogThemeActivity.this.semiBoldTypeface);
                tvLayoutId.setTypeface(CommentsDialogThemeActivity.this.mediumTypeface);
                description.setTextColor(CommentsDialogThemeActivity.this.getResources().getColor(R.color.title_color_1));
                description.setText(data.getComment_by_user());
                // An empty or "NA" URL loads the bundled round default image instead; a null URL
                // throws here, and the catch logs it and returns the row as far as it was filled.
                if (data.getUser_profile_url().equalsIgnoreCase("") || data.getUser_profile_url().equalsIgnoreCase("NA")) {
                    BitmapTypeRequest<Integer> animationtry1 = Glide.with(CommentsDialogThemeActivity.this).load(R.drawable.default_profile_round).asBitmap();
                    animationtry1.centerCrop();
                    animationtry1.placeholder(R.drawable.default_profile_round);
                    // Glide hands the decoded bitmap to setResource, where it is wrapped in a
                    // circular RoundedBitmapDrawable before being shown.
                    animationtry1.into(new BitmapImageViewTarget(image) {
                        @Override
                        public void setResource(Bitmap resource) {
                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(CommentsDialogThemeActivity.this.getResources(), resource);
                            roundedBitmapDrawable.setCircular(true);
                            image.setImageDrawable(roundedBitmapDrawable);
                        }
                    });
                } else {
                    BitmapTypeRequest<String> animationtry = Glide.with(CommentsDialogThemeActivity.this).load(data.getUser_profile_url()).asBitmap();
                    animationtry.centerCrop();
                    animationtry.placeholder(R.drawable.default_profile_round);
                    animationtry.into(new BitmapImageViewTarget(image) {
                        @Override
                        public void setResource(Bitmap resource) {
                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(CommentsDialogThemeActivity.this.getResources(), resource);
                            roundedBitmapDrawable.setCircular(true);
                            image.setImageDrawable(roundedBitmapDrawable);
                        }
                    });
                    // Bounds and scale type are set only in the remote-URL branch.
                    image.setAdjustViewBounds(true);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                // The row listener does nothing, but attaching it makes the row view clickable.
                v.setOnClickListener(new LikeRowClickListener());
            } catch (Exception e) {
                Utils.logException(e, "getView", logTag);
            }
            return v;
        }

        @Override
        public long getItemId(int arg0) {
            // Position doubles as id; rows have no stable ids.
            return (long) arg0;
        }
    }

    /**
     * Shows one row per comment as "name : text" with the name coloured, plus a relative time and
     * a round avatar, reading the activity's comments list directly.
     */
    public class CommentsAdapter extends BaseAdapter {
        public LayoutInflater inflater1;

        class CommentRowClickListener implements View.OnClickListener {
            CommentRowClickListener() {
            }

            @Override
            public void onClick(View v) {
            }
        }

        public CommentsAdapter() {
            this.inflater1 = LayoutInflater.from(CommentsDialogThemeActivity.this);
            new ImageLoader(CommentsDialogThemeActivity.this);
        }

        @Override
        public int getCount() {
            return CommentsDialogThemeActivity.this.comments.size();
        }

        @Override
        public Object getItem(int arg0) {
            return CommentsDialogThemeActivity.this.comments.get(arg0);
        }

        /**
         * Used for locally posted comments: appends, refreshes the list, and rewrites the top bar
         * count from the list size; with two comments shown, adding one sets the label to 3
         * followed directly by the CommentsDialog_comments string.
         */
        public void addComment(LikesCommentsVO comment) {
            try {
                CommentsDialogThemeActivity.this.comments.add(comment);
                notifyDataSetChanged();
                CommentsDialogThemeActivity.this.topBarCommentsCount.setText(Integer.toString(CommentsDialogThemeActivity.this.comments.size()) + CommentsDialogThemeActivity.this.getResources().getString(R.string.CommentsDialog_comments));
                // The be-first hint is hidden once there is at least one comment.
                if (CommentsDialogThemeActivity.this.firstCommentHint.getVisibility() == View.VISIBLE) {
                    CommentsDialogThemeActivity.this.firstCommentHint.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Utils.logException(e, "onPostExecute", logTag);
            }
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            LikesCommentsVO data;
            SpannableString lableText;
            View sep;
            try {
                data = (LikesCommentsVO) getItem(position);
                // As in LikesAdapter, a new row is inflated on every call.
                v = this.inflater1.inflate(R.layout.comments_item_layout_new, null);
                TextView description = (TextView) v.findViewById(R.id.user_commentText);
                TextView tvLayoutId = (TextView) v.findViewById(R.id.hoursAgo);
                sep = v.findViewById(R.id.listSeperator);
                // The last row has no separator line.
                if (position == CommentsDialogThemeActivity.this.comments.size() - 1) {
                    sep.setVisibility(View.GONE);
                } else {
                    sep.setVisibility(View.VISIBLE);
                }
                final ImageView image = (ImageView) v.findViewById(R.id.imageicon);
                RelativeLayout imageLayout = (RelativeLayout) v.findViewById(R.id.imageLayout);
                image.setVisibility(View.VISIBLE);
                description.setTypeface(CommentsDialogThemeActivity.this.semiBoldTypeface);
                tvLayoutId.setTypeface(CommentsDialogThemeActivity.this.mediumTypeface);
                // Freshly posted comments carry "now" instead of a date
                if (data.getComment_date() == null || data.getComment_date().length() <= 0 || data.getComment_date().equalsIgnoreCase("now")) {
                    // Null and empty dates get the same "1 " plus One_sec_ago label as "now"; any
                    // other value is passed to Utils.getTimeAgo.
                    tvLayoutId.setText("1 " + CommentsDialogThemeActivity.this.getResources().getString(R.string.One_sec_ago));
                } else {
                    tvLayoutId.setText(Utils.getTimeAgo(CommentsDialogThemeActivity.this, data.getComment_date()));
                }
                try {
                    // The text is shown decoded; only UnsupportedEncodingException falls back to
                    // the raw text, while a malformed percent sequence makes URLDecoder throw
                    // IllegalArgumentException, which the outer catch logs.
                    lableText = new SpannableString(data.getComment_by_user() + " : " + URLDecoder.decode(data.getUser_comment(), "UTF-8"));
                } catch (UnsupportedEncodingException e2) {
                    lableText = new SpannableString(data.getComment_by_user() + " : " + data.getUser_comment());
                }
                if (data.getComment_by_user() != null) {
                    // The colour span covers the name plus " :". For "Ann" the span runs from 0 to
                    // 5, which is "Ann :". A null name is printed as "null" and gets no span.
                    lableText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.title_color_1)), 0, String.valueOf(data.getComment_by_user()).length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                description.setText(lableText);
                // Same avatar handling as LikesAdapter: empty or "NA" loads the default image,
                // anything else is loaded from the URL and drawn as a circle.
                if (data.getUser_profile_url().equalsIgnoreCase("") || data.getUser_profile_url().equalsIgnoreCase("NA")) {
                    BitmapTypeRequest<Integer> animationtry1 = Glide.with(CommentsDialogThemeActivity.this).load(R.drawable.default_profile_round).asBitmap();
                    animationtry1.centerCrop();
                    animationtry1.placeholder(R.drawable.default_profile_round);
                    animationtry1.into(new BitmapImageViewTarget(image) {
                        @Override
                        public void setResource(Bitmap resource) {
                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(CommentsDialogThemeActivity.this.getResources(), resource);
                            roundedBitmapDrawable.setCircular(true);
                            image.setImageDrawable(roundedBitmapDrawable);
                        }
                    });
                } else {

                    BitmapTypeRequest<String> animationtry = Glide.with(CommentsDialogThemeActivity.this).load(data.getUser_profile_url()).asBitmap();
                    animationtry.centerCrop();
                    animationtry.placeholder(R.drawable.default_profile_round);
                    animationtry.into(new BitmapImageViewTarget(image) {
                        @Override
                        public void setResource(Bitmap resource) {
                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(CommentsDialogThemeActivity.this.getResources(), resource);
                            roundedBitmapDrawable.setCircular(true);
                            image.setImageDrawable(roundedBitmapDrawable);
                        }
                    });
                    image.setAdjustViewBounds(true);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                v.setOnClickListener(new CommentRowClickListener());
            } catch (Exception e) {
                Utils.logException(e, "getView", logTag);
            }
            return v;
        }

        @Override
        public long getItemId(int arg0) {
            return (long) arg0;
        }
    }

    /**
     * Fetches the like list for the current item: the request JSON is built and posted off the
     * main thread, and onPostExecute on the main thread passes the reply to populateLikes and
     * updates the like labels.
     */
    public class LikesCountTask extends AsyncTask<String, String, String> {
        public LikesCountTask() {
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(String... params) {
            // doInBackground returns the raw reply, the marker "offline" when there is no network,
            // or null when the JSON could not be built, the server returned null or the call
            // threw.
            String result = null;
            String request = null;
            try {
                // For parameters {cid, "getLikes"} the request is
                // {"type":"getLikes","data":{"channel_id":…,"uid":…,"cid":cid}}.
                JSONObject mainJsonObject = new JSONObject();
                JSONObject jsonObject = new JSONObject();
                mainJsonObject.put("type", params[1]);
                jsonObject.put("channel_id", CommentsDialogThemeActivity.this.channelId);
                // The uid comes from AppDatabase by device id, not from the userId extra.
                jsonObject.put("uid", AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(CommentsDialogThemeActivity.this.getApplicationContext())));
                jsonObject.put("cid", params[0]);
                // A third parameter becomes user_comment for "addComment" and like_status
                // otherwise; the start in onCreate passes two parameters.
                if (params.length == 3) {
                    if (params[1].equalsIgnoreCase("addComment")) {
                        jsonObject.put("user_comment", params[2]);
                    } else {
                        jsonObject.put("like_status", params[2]);
                    }
                }
                mainJsonObject.put("data", jsonObject);
                request = mainJsonObject.toString();
                Utils.logMessage("d", "comments request", "" + mainJsonObject.toString());
            } catch (JSONException e) {
                Utils.logException(e, "", "");
            }
            // A null request skips the network call, so the task returns null.
            if (request != null) {
                try {
                    if (Utils.isNetworkAvailable(CommentsDialogThemeActivity.this)) {
                        result = CommentsDialogThemeActivity.this.apiClient.postRequest(request, "Community.aspx", 276);
                        if (result != null) {
                            Utils.logMessage("d", "response:", "" + result);
                            return result;
                        }
                    } else {
                        // onPostExecute skips this marker.
                        result = "offline";
                    }
                } catch (Exception e2) {
                    // Failures are reported through Utils.reportError and logged, and result keeps
                    // whatever it held before the failing call.
                    Utils.reportError(9079, "Error in GetLikeCountTask CommentsDialogThemeActivity: Community.aspx  " + e2.toString(), AppSession.getInstance().getDeviceId(CommentsDialogThemeActivity.this), CommentsDialogThemeActivity.this, e2);
                    Utils.logException(e2, "", "");
                }
            }
            return result;
        }

        @Override
        public void onPostExecute(String result) {
            try {
                // Null and "offline" results change nothing on screen.
                if (result != null && !result.equalsIgnoreCase("offline")) {
                    JSONObject resultObj = new JSONObject(result);
                    // A reply without likes_list leaves the list and labels as they were; JSON
                    // errors are caught and ignored below.
                    if (resultObj.has("likes_list")) {
                        JSONArray jsonArray = resultObj.getJSONArray("likes_list");
                        // populateLikes may already adjust likesCount; the array length set below
                        // overrides it.
                        CommentsDialogThemeActivity.this.populateLikes(jsonArray);
                        if (jsonArray != null) {
                            // Counts above one use the worth_its string; 0 and 1 use like, so an
                            // empty array shows "0 " followed by the like string.
                            if (jsonArray.length() > 1) {
                                CommentsDialogThemeActivity.this.topBarLikes.setText(jsonArray.length() + " " + CommentsDialogThemeActivity.this.getResources().getString(R.string.worth_its));
                                CommentsDialogThemeActivity.this.topBarLikesAlt.setText(jsonArray.length() + " " + CommentsDialogThemeActivity.this.getResources().getString(R.string.worth_its));
                            } else {
                                CommentsDialogThemeActivity.this.topBarLikes.setText(jsonArray.length() + " " + CommentsDialogThemeActivity.this.getResources().getString(R.string.like));
                                CommentsDialogThemeActivity.this.topBarLikesAlt.setText(jsonArray.length() + " " + CommentsDialogThemeActivity.this.getResources().getString(R.string.like));
                            }
                            CommentsDialogThemeActivity.this.likesCount = Integer.toString(jsonArray.length());
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reacts to local broadcasts: like updates flip the stored state and queue a UI runnable, and
     * the close-app action finishes the activity.
     */
    public class UpdateReceiver extends BroadcastReceiver {
        /**
         * Applies a new like by the current user: marks the button as liked and adds the user to
         * the likes list unless an entry with the same uid is already there.
         */
        class LikeAddedRunnable implements Runnable {
            LikeAddedRunnable() {
            }

            @Override
            public void run() {
                CommentsDialogThemeActivity.this.progressBar.setVisibility(View.GONE);
                boolean fl = true;
                for (int i = 0; i < CommentsDialogThemeActivity.this.likes.size(); i++) {
                    // A like whose uid reads " 7 " matches userId "7", since the stored uid is
                    // trimmed and the compare ignores case, so no second entry is added.
                    if (CommentsDialogThemeActivity.this.likes.get(i).getUser_id().trim().equalsIgnoreCase(CommentsDialogThemeActivity.this.userId)) {
                        fl = false;
                    }
                }
                CommentsDialogThemeActivity.this.worthItText.setText(CommentsDialogThemeActivity.this.getApplicationContext().getResources().getString(R.string.liked));
                CommentsDialogThemeActivity.this.likeIcon.setImageResource(R.drawable.ic_like_filled);
                if (fl) {
                    LikesCommentsVO likesCommentsVO = new LikesCommentsVO();
                    // The local entry carries userId as both its comment id and its user id.
                    likesCommentsVO.setComment_id(CommentsDialogThemeActivity.this.userId);
                    likesCommentsVO.setComment_by_user(AppSession.getInstance().getMetaVO().getUserVO().getName());
                    likesCommentsVO.setUser_id(CommentsDialogThemeActivity.this.userId);
                    likesCommentsVO.setUser_profile_url(AppSession.getInstance().getMetaVO().getUserVO().getUser_profile_image());
                    CommentsDialogThemeActivity.this.likes.add(likesCommentsVO);
                    if (CommentsDialogThemeActivity.this.firstLikeHint.getVisibility() == View.VISIBLE) {
                        CommentsDialogThemeActivity.this.firstLikeHint.setVisibility(View.GONE);
                    }
                }
                // With three likes after adding, both labels read 3 plus worth_its; with one, 1
                // plus like.
                if (CommentsDialogThemeActivity.this.likes.size() > 1) {
                    CommentsDialogThemeActivity.this.topBarLikes.setText(CommentsDialogThemeActivity.this.likes.size() + " " + CommentsDialogThemeActivity.this.getResources().getString(R.string.worth_its));
                    CommentsDialogThemeActivity.this.topBarLikesAlt.setText(CommentsDialogThemeActivity.this.likes.size() + " " + CommentsDialogThemeActivity.this.getResources().getString(R.string.worth_its));
                } else {
                    CommentsDialogThemeActivity.this.topBarLikes.setText(CommentsDialogThemeActivity.this.likes.size() + " " + CommentsDialogThemeActivity.this.getResources().getString(R.string.like));
                    CommentsDialogThemeActivity.this.topBarLikesAlt.setText(CommentsDialogThemeActivity.this.likes.size() + " " + CommentsDialogThemeActivity.this.getResources().getString(R.string.like));
                }
                CommentsDialogThemeActivity.this.likesCount = Integer.toString(CommentsDialogThemeActivity.this.likes.size());
                // If an adapter exists it is refreshed and the list scrolled to the end, returning
                // early; otherwise a new LikesAdapter is attached, which reads the same list.
                if (((BaseAdapter) CommentsDialogThemeActivity.this.likesListView.getAdapter()) != null) {
                    ((BaseAdapter) CommentsDialogThemeActivity.this.likesListView.getAdapter()).notifyDataSetChanged();
                    CommentsDialogThemeActivity.this.likesListView.setSelection(CommentsDialogThemeActivity.this.likes.size());
                    return;
                }
                CommentsDialogThemeActivity.this.likesListView.setAdapter(new LikesAdapter());
            }
        }

        /**
         * Applies a removed like: resets the button and deletes every entry whose trimmed uid
         * matches userId.
         */
        class LikeRemovedRunnable implements Runnable {
            LikeRemovedRunnable() {
            }

            @Override
            public void run() {
                CommentsDialogThemeActivity.this.progressBar.setVisibility(View.GONE);
                CommentsDialogThemeActivity.this.worthItText.setText(CommentsDialogThemeActivity.this.getApplicationContext().getResources().getString(R.string.worth_it));
                CommentsDialogThemeActivity.this.likeIcon.setImageResource(R.drawable.ic_like_outline);
                for (int i = 0; i < CommentsDialogThemeActivity.this.likes.size(); i++) {
                    if (CommentsDialogThemeActivity.this.likes.get(i).getUser_id().trim().equalsIgnoreCase(CommentsDialogThemeActivity.this.userId)) {
                        // Stepping i back after a removal keeps the next entry from being skipped
                        // when the list shifts; for [A, me, me, B] the loop removes index 1,
                        // rechecks index 1, removes the second "me", and ends with [A, B].
                        CommentsDialogThemeActivity.this.likes.remove(i--);
                    }
                }
                if (CommentsDialogThemeActivity.this.likes.size() > 1) {
                    CommentsDialogThemeActivity.this.topBarLikes.setText(CommentsDialogThemeActivity.this.likes.size() + " " + CommentsDialogThemeActivity.this.getResources().getString(R.string.worth_its));
                    CommentsDialogThemeActivity.this.topBarLikesAlt.setText(CommentsDialogThemeActivity.this.likes.size() + " " + CommentsDialogThemeActivity.this.getResources().getString(R.string.worth_its));
                } else {
                    CommentsDialogThemeActivity.this.topBarLikes.setText(CommentsDialogThemeActivity.this.likes.size() + " " + CommentsDialogThemeActivity.this.getResources().getString(R.string.like));
                    CommentsDialogThemeActivity.this.topBarLikesAlt.setText(CommentsDialogThemeActivity.this.likes.size() + " " + CommentsDialogThemeActivity.this.getResources().getString(R.string.like));
                }
                CommentsDialogThemeActivity.this.likesCount = Integer.toString(CommentsDialogThemeActivity.this.likes.size());
                // An empty list brings back the be-first-to-like hint.
                if (CommentsDialogThemeActivity.this.likes.size() <= 0) {
                    CommentsDialogThemeActivity.this.firstLikeHint.setVisibility(View.VISIBLE);
                }
                if (((BaseAdapter) CommentsDialogThemeActivity.this.likesListView.getAdapter()) != null) {
                    ((BaseAdapter) CommentsDialogThemeActivity.this.likesListView.getAdapter()).notifyDataSetChanged();
                } else {
                    CommentsDialogThemeActivity.this.likesListView.setAdapter(new LikesAdapter());
                }
            }
        }

        /**
         * Any exception, such as a missing "bundle" extra or a null action, is reported through
         * Utils.reportError instead of propagating.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The new state is the opposite of what AppDatabase holds for this cid: not liked
                // becomes 1 with LikeAddedRunnable, liked becomes 0 with LikeRemovedRunnable, each
                // stored with the broadcast's like_count.
                if (intent.getAction().equals("action_update_likes_views")) {
                    int count = intent.getExtras().getBundle("bundle").getInt("like_count");
                    if (!AppDatabase.getInstance().isLiked(CommentsDialogThemeActivity.this.commentId)) {
                        Utils.updateLikeStatus(context, CommentsDialogThemeActivity.this.commentId, 1, count);
                        // View work is posted to the handler rather than done inside onReceive.
                        CommentsDialogThemeActivity.this.handler.post(new LikeAddedRunnable());
                    } else if (AppDatabase.getInstance().isLiked(CommentsDialogThemeActivity.this.commentId)) {
                        Utils.updateLikeStatus(context, CommentsDialogThemeActivity.this.commentId, 0, count);
                        CommentsDialogThemeActivity.this.handler.post(new LikeRemovedRunnable());
                    }
                }

                // Lets another screen close this one by broadcast;
                // "action_update_likes_views_on_list" is registered too but has no branch here.
                if (intent.getAction().equals("finish_all_activities_close_app")) {
                    CommentsDialogThemeActivity.this.finish();
                }
            } catch (Exception e) {
                Utils.reportError(9079, "Error in onReceive CommentsDialogThemeActivity:" + e.toString(), AppSession.getInstance().getDeviceId(CommentsDialogThemeActivity.this), CommentsDialogThemeActivity.this, e);
            }
        }
    }

    /**
     * Scrolls the comment list to its last position; onCreate posts it with a 500 ms delay, so it
     * uses whatever count the list has at that moment.
     */
    class ScrollToBottomRunnable implements Runnable {
        ScrollToBottomRunnable() {
        }

        @Override
        public void run() {
            CommentsDialogThemeActivity.this.commentsListView.setSelection(CommentsDialogThemeActivity.this.commentsListView.getCount());
        }
    }

    /**
     * Stores the current counts in the launching intent, mirrors them into the session's current
     * content, broadcasts the comment count with the cid, and returns the intent with result code
     * 11.
     */
    public final void setActivityResult(int flag) {
        // The launching intent itself is modified and handed back as the result.
        Intent i = getIntent();
        i.putExtra("listItemPos", this.listItemPosition);
        try {
            // A null or non-numeric commentsCount throws before either call, so neither the extra
            // nor the session count is set.
            i.putExtra("commentsCount", Integer.parseInt(this.commentsCount));
            AppSession.getInstance().getCurrentContent().setComments(Integer.parseInt(this.commentsCount));
        } catch (NumberFormatException e) {
        }
        try {
            // A non-numeric likesCount still puts 0 in the extra but leaves the session's like
            // count unchanged.
            int count = Integer.parseInt(this.likesCount);
            AppSession.getInstance().getCurrentContent().setLikes(count);
            i.putExtra("likesCount", count);
        } catch (NumberFormatException e2) {
            i.putExtra("likesCount", 0);
        }

        Bundle bnd_ld_data = new Bundle();
        // An empty or null count is sent as 0; any other value is parsed.
        bnd_ld_data.putInt("commentsCount", TextUtils.isEmpty(commentsCount)? 0 : Integer.parseInt(commentsCount));
        bnd_ld_data.putString("cid", this.commentId);
        Utils.sendLocalBroadcast("action_update_comment_count", this, bnd_ld_data);

        setResult(11, i);
    }

    /**
     * When Utils.isPaused is set, the flag is cleared and the activity closes without storing a
     * result or animating.
     */
    @Override
    public void onBackPressed() {
        if (Utils.isPaused) {
            Utils.isPaused = false;
            finish();
            return;
        }
        // Same close path as the close button, after which super.onBackPressed runs as well.
        setActivityResult(-1);
        finish();
        overridePendingTransition(0, R.anim.zoom_out);
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 2 and 1 are Configuration.ORIENTATION_LANDSCAPE and ORIENTATION_PORTRAIT; any other
        // value leaves the sizes as they were.
        if (newConfig.orientation == 2) {
            resizeForLandscape();
        } else if (newConfig.orientation == 1) {
            resizeForPortrait();
        }
    }

    /**
     * The whole setup runs inside one try: an exception at any step is reported and the steps
     * after it are skipped, leaving the screen partly set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            this.apiClient = new ApiClient(this);
            // requestFeature has to run before setContentView, so the window is configured before
            // the layout is set.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_trans);
            this.comments = new ArrayList<>();
            AppSession.getInstance().getMetaVO().getApplicationVO();
            // Phones are locked to portrait; tablets follow the device.
            if (!getResources().getBoolean(R.bool.isTablet)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //portrait mode
            }
            this.likesReceiver = new UpdateReceiver();
            // Without extras the ids stay null and both counts keep "0".
            if (getIntent().getExtras() != null) {
                getIntent().getExtras().getString("title");
                this.userId = getIntent().getExtras().getString("uid");
                this.commentId = getIntent().getExtras().getString("cid");
                this.channelId = getIntent().getExtras().getString("channel_id");
                // getString returns null for a missing key, replacing the "0" default.
                this.likesCount = getIntent().getExtras().getString("likesCount");
                this.commentsCount = getIntent().getExtras().getString("commentsCount");
                this.listItemPosition = getIntent().getExtras().getString("listItemPosition");
                this.fromNotifications = getIntent().getExtras().getBoolean("fromNotifications", false);
                try {
                    this.notificationType = getIntent().getExtras().getString("notificationType");
                } catch (Exception e) {
                }

                // Normalized to "" so the equals checks on it further down cannot throw.
                if (this.notificationType == null) {
                    this.notificationType = "";
                }

            }

            setContentView(R.layout.dialog_comments);
            this.topBar = (RelativeLayout) findViewById(R.id.topBar);
            this.topBarLikesLayout = (RelativeLayout) findViewById(R.id.topBarLikesLayout);
            this.writeCommentSection = (RelativeLayout) findViewById(R.id.writeCommentSection);
            this.likesLayout = (RelativeLayout) findViewById(R.id.likesLayout);
            this.commentsLayout = (RelativeLayout) findViewById(R.id.commentsLayout);
            this.topBarCommentSection = (RelativeLayout) findViewById(R.id.topbarCommentSection);
            this.commentsSection = (RelativeLayout) findViewById(R.id.commentsSection);

            this.worthItSection = (LinearLayout) findViewById(R.id.worthItSection);  //like button
            this.topBarCommentsCount = (TextView) findViewById(R.id.topbarcommentscount_tv);
            this.topBarLikes = (TextView) findViewById(R.id.topbarLikes);
            this.topBarLikesAlt = (TextView) findViewById(R.id.topbarLikes_1);

            this.userIcon = (ImageView) findViewById(R.id.user_icon);
            this.firstCommentHint = (TextView) findViewById(R.id.beFirstToWriteComment);
            this.firstLikeHint = (TextView) findViewById(R.id.beFirstToLike);

            // Each hint shows for a count of zero or less, and the comment hint is skipped when
            // opened from a notification; a bad count is only logged here, unlike the parse
            // further down.
            try {
                if (Integer.parseInt(this.commentsCount) <= 0 && !this.fromNotifications) {
                    this.firstCommentHint.setVisibility(View.VISIBLE);
                }
                if (Integer.parseInt(this.likesCount) <= 0) {
                    this.firstLikeHint.setVisibility(View.VISIBLE);
                }
            } catch (NumberFormatException e2) {
                Utils.logException(e2, "onCreate", logTag);
            }

            this.likeIcon = (ImageView) findViewById(R.id.iv_like);
            this.worthItText = (TextView) findViewById(R.id.txtWorthIt);
            this.downloadSection = (RelativeLayout) findViewById(R.id.inside_downloadSection);
            this.closeSection = (RelativeLayout) findViewById(R.id.closeSection_likesLayout);

            this.sendCommentSection = (RelativeLayout) findViewById(R.id.sendCommentSection);
            this.commentCountSection = (RelativeLayout) findViewById(R.id.comment_count_section);

            this.fullScreen = (RelativeLayout) findViewById(R.id.fullScreen);
            this.commentsListView = (ListView) findViewById(R.id.listViewComments);

            this.likesListView = (ListView) findViewById(R.id.listViewLikes);
            this.progressBar = (GifImageView) findViewById(R.id.progressbar);
            this.commentInput = (EditText) findViewById(R.id.txtComment);
            // Tablets size the bars for their current orientation; phones are locked to portrait
            // but still take the 8 percent landscape sizing.
            if (getResources().getBoolean(R.bool.isTablet)) {
                if (getResources().getConfiguration().orientation == 2) {
                    resizeForLandscape();
                } else if (getResources().getConfiguration().orientation == 1) {
                    resizeForPortrait();
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                resizeForLandscape();
            }
            if (this.commentsListView.getAdapter() != null) {
                this.commentsListView.setSelection(this.comments.size());
                ((BaseAdapter) this.commentsListView.getAdapter()).notifyDataSetChanged();
            }
            // The adapter is created here but not attached to the list view in this method.
            this.commentsAdapter = new CommentsAdapter();
            this.downloadSection.setBackgroundResource(R.drawable.button_pressed);
            this.closeSection.setBackgroundResource(R.drawable.button_pressed);
            this.commentCountSection.setBackgroundResource(R.drawable.button_pressed);
            this.sendCommentSection.setBackgroundResource(R.drawable.button_pressed);
            this.commentsSection.setBackgroundResource(R.drawable.button_pressed);
            this.topBarCommentSection.setBackgroundResource(R.drawable.button_pressed);
            this.topBarCommentsCount.setTypeface(ListActivity.lightFont);

            Utils.logMessage("d", "comments count=", "=" + commentsCount);

            // The count string is followed directly by the CommentsDialog_comments text.
            this.topBarCommentsCount.setText(this.commentsCount + getResources().getString(R.string.CommentsDialog_comments));
            this.topBarLikes.setTypeface(ListActivity.semiBoldFont);
            this.topBarLikesAlt.setTypeface(ListActivity.semiBoldFont);
            this.worthItText.setTypeface(ListActivity.semiBoldFont);
            this.firstCommentHint.setTypeface(ListActivity.lightFont);
            this.firstLikeHint.setTypeface(ListActivity.lightFont);

            this.commentInput.setTypeface(ListActivity.regularFont);

            String imgUrl = AppSession.getInstance().getMetaVO().getUserVO().getUser_profile_image();

            if (!TextUtils.isEmpty(imgUrl)) {
                imgUrl = AppSession.getInstance().getMetaVO().getUserVO().getUser_profile_image();
            }
            // The current user's avatar beside the input; the placeholder shows until Glide
            // delivers the bitmap, which is then drawn as a circle.
            BitmapTypeRequest<String> animationtry = Glide.with(this).load(imgUrl).asBitmap();
            animationtry.centerCrop();
            animationtry.placeholder(R.drawable.default_profile_round);
            animationtry.into(new BitmapImageViewTarget(this.userIcon) {
                @Override
                public void setResource(Bitmap resource) {
                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(CommentsDialogThemeActivity.this.getResources(), resource);
                    roundedBitmapDrawable.setCircular(true);
                    CommentsDialogThemeActivity.this.userIcon.setImageDrawable(roundedBitmapDrawable);
                }
            });
            this.userIcon.setAdjustViewBounds(true);
            this.userIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Example: "2" gives the worth_its label and "1" or "0" the like label; a null or
            // non-numeric count throws here and ends setup through the outer catch.
            if (Integer.parseInt(this.likesCount) > 1) {
                this.topBarLikes.setText(this.likesCount + " " + getResources().getString(R.string.worth_its));
                this.topBarLikesAlt.setText(this.likesCount + " " + getResources().getString(R.string.worth_its));
            } else {
                this.topBarLikes.setText(this.likesCount + " " + getResources().getString(R.string.like));
                this.topBarLikesAlt.setText(this.likesCount + " " + getResources().getString(R.string.like));
            }

            // setOnClickListener further down makes the section clickable again, so the like
            // button ends up active.
            this.worthItSection.setClickable(false);

            // The likes request and the comments load further down run in parallel on the thread
            // pool; onPostExecute cannot run before onCreate returns, so the likes list created
            // later in this method exists when populateLikes uses it.
            new LikesCountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{this.commentId, "getLikes"});
            // The stored like state sets both the button and the session's isFav flag that
            // LikeClickListener reads.
            if (AppDatabase.getInstance().isLiked(this.commentId)) {
                this.worthItText.setText(getApplicationContext().getResources().getString(R.string.liked));
                AppSession.getInstance().getCurrentContent().setFav(true);
                this.likeIcon.setImageResource(R.drawable.ic_like_filled);
            } else {
                this.worthItText.setText(getApplicationContext().getResources().getString(R.string.worth_it));
                AppSession.getInstance().getCurrentContent().setFav(false);
                this.likeIcon.setImageResource(R.drawable.ic_like_outline);
            }

            // A notification opens straight on its panel; any other type keeps the layout's
            // default visibility.
            if (this.notificationType.equals("COMMENT_KF")) {
                this.commentsLayout.setVisibility(View.VISIBLE);
                this.likesLayout.setVisibility(View.GONE);
            } else if (this.notificationType.equals("LIKE_KF")) {
                this.likesLayout.setVisibility(View.VISIBLE);
                this.commentsLayout.setVisibility(View.GONE);
            }

            this.closeSection.setOnClickListener(new CloseClickListener());
            this.downloadSection.setOnClickListener(new DownloadClickListener());
            this.commentCountSection.setOnClickListener(new CommentCountClickListener());
            // The top bar comment section opens the likes panel, and commentsSection returns to
            // the comments.
            this.topBarCommentSection.setOnClickListener(new ShowLikesClickListener());

            this.commentsSection.setOnClickListener(new ShowCommentsClickListener());
            this.worthItSection.setOnClickListener(new LikeClickListener());
            this.sendCommentSection.setOnClickListener(new SendCommentClickListener());
            Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
            // Read by both adapters' getView when rows are drawn, which happens after onCreate has
            // assigned them.
            this.semiBoldTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_SemiBold.ttf");
            this.mediumTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_Medium.ttf");
            this.likes = new ArrayList<>();
            CommentsLoadTask getComments = (CommentsLoadTask) new CommentsLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{this.commentId, "getComments"});

            this.commentsListView.postDelayed(new ScrollToBottomRunnable(), 500);

            // Zoom-in enter animation, matching the zoom_out used when closing; then the window
            // goes fullscreen and the action bar, if any, is hidden.
            overridePendingTransition(R.anim.zoom_in, 0);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } catch (Exception e) {
            Utils.reportError(9079, "Error in CommentsDialogThemeActivity:" + e.toString(), AppSession.getInstance().getDeviceId(this), this, e);
        }
    }

    /**
     * Sizes the bars for portrait at 5 percent of the screen height; on a 1920 px high display
     * that is (int) 96.0 = 96 px, and the close and download sections take the same value as their
     * width.
     */
    public final void resizeForPortrait() {
        this.screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        this.screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        this.topBar.getLayoutParams().height = (int) (((double) this.screenHeight) * 0.05d);
        this.topBarLikesLayout.getLayoutParams().height = (int) (((double) this.screenHeight) * 0.05d);
        this.writeCommentSection.getLayoutParams().height = (int) (((double) this.screenHeight) * 0.05d);
        this.worthItSection.getLayoutParams().height = (int) (((double) this.screenHeight) * 0.05d);
        this.downloadSection.getLayoutParams().width = (int) (((double) this.screenHeight) * 0.05d);
        this.closeSection.getLayoutParams().width = (int) (((double) this.screenHeight) * 0.05d);
        // The progress indicator's bottom margin is one bar height plus 20 dp.
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) this.progressBar.getLayoutParams();
        params2.setMargins(0, 0, 0, ((int) (((double) this.screenHeight) * 0.05d)) + Utils.dpToPx(this, 20));
        this.progressBar.setLayoutParams(params2);
        // The dialog width leaves 60 dp of the screen width uncovered.
        this.fullScreen.getLayoutParams().width = this.screenWidth - Utils.dpToPx(this, 60);
    }

    /**
     * Same steps as resizeForPortrait with 8 percent instead of 5; a 1080 px high display gives
     * (int) 86.4 = 86 px. onCreate applies it on phones as well.
     */
    public final void resizeForLandscape() {
        this.screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        this.screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        this.topBar.getLayoutParams().height = (int) (((double) this.screenHeight) * 0.08d);
        this.topBarLikesLayout.getLayoutParams().height = (int) (((double) this.screenHeight) * 0.08d);
        this.writeCommentSection.getLayoutParams().height = (int) (((double) this.screenHeight) * 0.08d);
        this.worthItSection.getLayoutParams().height = (int) (((double) this.screenHeight) * 0.08d);
        this.downloadSection.getLayoutParams().width = (int) (((double) this.screenHeight) * 0.08d);
        this.closeSection.getLayoutParams().width = (int) (((double) this.screenHeight) * 0.08d);
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) this.progressBar.getLayoutParams();
        params2.setMargins(0, 0, 0, ((int) (((double) this.screenHeight) * 0.08d)) + Utils.dpToPx(this, 20));
        this.progressBar.setLayoutParams(params2);
        this.fullScreen.getLayoutParams().width = this.screenWidth - Utils.dpToPx(this, 60);
    }

    /**
     * Pairs with registerLikesReceiver in onResume.
     */
    @Override
    public void onDestroy() {
        Utils.unregisterLocalReceiver(this, this.likesReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Utils.reportTimeSpentOnScreenSleep(this);
        super.onPause();
    }

    /**
     * Keeps the keyboard hidden on return, registers the broadcast receiver, then runs the shared
     * resume handling with the "pause_resume_info_Pref" preferences before super.onResume.
     */
    @Override
    public void onResume() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Utils.refreshAppState();
        registerLikesReceiver();
        this.pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE);
        Utils.onAppResumed(this, this.pauseResumePrefs);
        super.onResume();
    }

    /**
     * Registers likesReceiver through Utils for the three actions with priority 1; onReceive acts
     * on two of them.
     */
    public final void registerLikesReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.setPriority(1);
        intentFilter.addAction("action_update_likes_views");
        intentFilter.addAction("action_update_likes_views_on_list");
        intentFilter.addAction("finish_all_activities_close_app");

        Utils.registerLocalReceiver(this, intentFilter, this.likesReceiver);
    }

    /**
     * Replaces the likes list with the server's likes_list entries and brings the like button, the
     * stored like count, the list view and the labels in line with it; a null array changes
     * nothing.
     */
    public void populateLikes(JSONArray mLikes) {
        if (mLikes != null) {
            try {
                this.likes.clear();
                boolean fl = false;
                int i = 0;
                while (i < mLikes.length()) {
                    JSONObject jsonObject = mLikes.getJSONObject(i);
                    LikesCommentsVO likesCommentsVO = new LikesCommentsVO();
                    // optString returns a string for missing keys, so user ids are not null and
                    // the trim below cannot throw on a missing uid.
                    likesCommentsVO.setComment_id(jsonObject.optString("like_id"));
                    likesCommentsVO.setComment_by_user(jsonObject.optString("user_name"));
                    likesCommentsVO.setUser_id(jsonObject.optString("uid"));
                    likesCommentsVO.setUser_profile_url(jsonObject.optString("user_profile_url"));
                    // contains relies on LikesCommentsVO.equals to drop repeated entries.
                    if (!this.likes.contains(likesCommentsVO)) {
                        this.likes.add(likesCommentsVO);
                    }

                    // Finding the current user marks the item as a favourite; not finding them
                    // leaves the flag and button untouched.
                    if (this.likes.get(i).getUser_id().trim().equalsIgnoreCase(this.userId)) {
                        fl = true;
                    }
                    i++;
                }
                // The current user is among the likers
                if (fl) {
                    AppSession.getInstance().getCurrentContent().setFav(true);
                    try {
                        // The stored like count becomes the parsed likesCount, or 0 when that
                        // string does not parse.
                        AppDatabase.getInstance().updateLikeCount(this.commentId, 1, Integer.parseInt(this.likesCount));
                    } catch (Exception e) {
                        AppDatabase.getInstance().updateLikeCount(this.commentId, 1, 0);
                    }
                    this.worthItText.setText(getApplicationContext().getResources().getString(R.string.liked));
                    this.likeIcon.setImageResource(R.drawable.ic_like_filled);
                }

                // The first call attaches a LikesAdapter; later calls refresh the existing one.
                if (this.likesListView.getAdapter() == null) {
                    this.likesListView.setAdapter(new LikesAdapter());
                } else {
                    ((BaseAdapter) this.likesListView.getAdapter()).notifyDataSetChanged();
                }
                this.likesListView.setSelection(this.likes.size());
                // Labels are raised only when the list is larger than likesCount; with likesCount
                // "2" and three entries both labels show 3 and likesCount becomes "3", while fewer
                // entries leave both as they are.
                if (this.likes.size() > Integer.parseInt(this.likesCount)) {
                    if (this.likes.size() > 1) {
                        this.topBarLikes.setText(this.likes.size() + " " + getResources().getString(R.string.worth_its));
                        this.topBarLikesAlt.setText(this.likes.size() + " " + getResources().getString(R.string.worth_its));
                    } else {
                        this.topBarLikes.setText(this.likes.size() + " " + getResources().getString(R.string.like));
                        this.topBarLikesAlt.setText(this.likes.size() + " " + getResources().getString(R.string.like));
                    }
                    this.likesCount = Integer.toString(this.likes.size());
                }
                // Any entry in the reply hides the be-first-to-like hint.
                if (mLikes.length() > 0) {
                    this.firstLikeHint.setVisibility(View.GONE);
                }
            } catch (Exception e2) {
                Utils.logException(e2, "setLikes", logTag);
            }
        }
    }
}
