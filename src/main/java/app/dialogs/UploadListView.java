/*
 * Builds and runs a screen that lists uploads of one status ("sent", "draft" or "sent_but_failed")
 * read from the local database. The caller constructs it with an activity and a status, then calls
 * inflateLayout, which loads the font, inflates the layout and runs bindViews. bindViews looks up
 * the views, fills the shared uploads list through loadUploads and attaches the inner adapter,
 * which draws one row per entry. Tapping a row opens an options dialog, and confirmed deletes
 * remove the database record and the list entry, then refresh the adapter. Re-sending a failed
 * upload runs an AsyncTask that posts the upload's JSON and records the outcome as "sent" or
 * "sent_but_failed".
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.RecommendActivity;
import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.dronalite.vo.UploadedVO;
import com.cysaro.ijp.R;

import app.data.AppDatabase;
import app.net.ApiClient;
import app.notification.AppSession;
import app.notification.NotificationHelper;
import app.ui.dialog.CustomDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadListView extends Observable implements OnClickListener {

    /**
     * Null until inflateLayout runs; bindViews and every adapter row apply it, so rows must not be
     * drawn before inflation.
     */
    public Typeface typeface;
    public View rootView;
    public ImageView backButton;
    public Activity activity;
    public ListView listView;
    public TextView titleText, emptyText;
    /**
     * Shared by the outer class and the adapter. loadUploads replaces the whole list, and the
     * adapter reads this field on every call, so it always sees the current list.
     */
    public ArrayList<UploadedVO> uploads = new ArrayList<>();
    /**
     * Compared case-insensitively in loadUploads and openUpload; it chooses which records load,
     * which titles show and what opening a row does.
     */
    public String status;

    public UploadListView(Activity activity, String status) {
        this.activity = activity;
        this.status = status;
    }

    /**
     * Must run before getRootView, refresh or any row drawing. The inflated root is cast to
     * RelativeLayout, so a layout with another root type throws ClassCastException here.
     */
    public void inflateLayout(int layout) {
        typeface = Typeface.createFromAsset(activity.getAssets(), "Montserrat_Regular.ttf");
        rootView = (RelativeLayout) ((LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, null);
        bindViews();
    }

    /**
     * A bare Dialog is configured here, and DownloadActionDialog, which receives this view and the
     * status, supplies its content view. The title feature is requested before setContentView,
     * because Android rejects feature requests once content has been added.
     */
    public final void showOptionsDialog(UploadedVO upload) {
        Dialog d = new Dialog(activity, android.R.style.Theme_Dialog);
        d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, -16777216);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        DownloadActionDialog downloadDialog = new DownloadActionDialog(activity, this, d, null, upload, status);
        downloadDialog.setupView(R.layout.videopauseresume);
        d.setContentView(downloadDialog.getContentView());
        d.show();
    }

    /**
     * Deletes the database row whose "_cid" column in "sent_draft_table" matches the upload's cid,
     * then drops the entry from the list and redraws. Any exception is printed and swallowed, so
     * if the database call throws, the list is left unchanged.
     */
    public final void deleteUpload(final UploadedVO upload) {
        try {
            AppDatabase.getInstance().deleteRecord(upload.getCid(), "sent_draft_table", "_cid");
            // Uses remove(Object), which drops the first element equal to this upload.
            uploads.remove(upload);
            refresh();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    public final void closeScreen() {
        activity.finish();
    }

    /**
     * Maps resources to the dialog: delete_confirmation is the body, systemmessage the title,
     * delete the primary button and ignore the secondary one.
     */
    public void confirmDelete(final UploadedVO upload) {
        showConfirmDialog(activity.getResources().getString(R.string.delete_confirmation),
                activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.delete), activity.getResources().getString(R.string.ignore), upload);
    }

    /**
     * The primary button deletes the upload and then dismisses the dialog. The secondary button
     * only dismisses it. The display width and height are passed so CustomDialog can size itself.
     */
    public void showConfirmDialog(String content, String title, String btntext1, String btntext2, final UploadedVO upload) {
        final CustomDialog dialog = new CustomDialog(activity, android.R.style.Theme_Dialog);
        dialog.showDialog(btntext1, btntext2, content, title, false, activity.getWindowManager().getDefaultDisplay().getWidth(), activity.getWindowManager().getDefaultDisplay().getHeight());
        dialog.getPrimaryButton().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteUpload(upload);
                dialog.dismiss();
            }
        });
        dialog.getSecondaryButton().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The "sent" status opens RecommendActivity with the server content id as the "cid" extra.
     * "sent_but_failed" starts a new upload attempt. "draft" and any other status do nothing.
     */
    public void openUpload(UploadedVO upload) {
        if (status.equalsIgnoreCase("sent")) {
            Intent intent = new Intent(activity, RecommendActivity.class);
            intent.putExtra("cid", upload.getContentcid());
            activity.startActivity(intent);
        } else if (!status.equalsIgnoreCase("draft")) {
            if (status.equalsIgnoreCase("sent_but_failed"))
                new SendUploadTask(activity, upload).execute();
        } else {
            return;
        }
    }

    /**
     * onPreExecute shows a non-cancelable spinner on the UI thread, doInBackground posts in the
     * background, and onPostExecute dismisses the spinner and turns the result into a notification
     * and a stored status.
     */
    public class SendUploadTask extends AsyncTask<String, String, String> {

        public ApiClient api;
        public Activity activity;
        public Dialog dialog;
        public UploadedVO upload;

        /**
         * The context is cast to Activity, so passing any other Context throws ClassCastException.
         */
        public SendUploadTask(Context context, UploadedVO upload) {
            this.activity = (Activity) context;
            this.api = new ApiClient(context);
            this.dialog = new Dialog(context);
            this.upload = upload;
        }

        @Override
        public String doInBackground(String... params) {
            if (api == null) {
                api = new ApiClient(activity);
            }
            String result = null;
            // When seamless data is not allowed, no request is made and the marker "offline" is
            // returned. If the post throws, the exception is logged and the result stays null.
            if (Utils.isSeamlessDataAllowed(activity)) {
                try {
                    // Sends the upload's stored JSON string to the UGC.aspx endpoint, and the raw
                    // response text becomes the result.
                    result = api.postRequest(upload.getJsonObject(), "UGC.aspx", 9091);
                } catch (Exception e) {
                    Utils.logException(e, "", "");
                }
            } else {
                result = "offline";
            }
            return result;
        }

        @Override
        public void onPostExecute(String result) {
            dialog.dismiss();
            // This local flag hides the outer status field. It only decides which status is
            // written at the end.
            boolean status = false;
            if (result != null) {
                try {
                    JSONObject resultJson = new JSONObject(result);
                    // A "cid" key means success. The returned id is set on the upload object
                    // before the status update below.
                    if (resultJson.has("cid")) {
                        upload.setContentcid(resultJson.getString("cid"));
                        status = true;
                        NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.file_sent_succesfully), 11, 0, false, "");
                    } else {
                        // Each known "resp" code shows its own message, and an unrecognised code
                        // appends the raw value to unknown_error. If the JSON has neither "cid"
                        // nor "resp", no notification is shown and the upload is still marked
                        // "sent_but_failed".
                        if (resultJson.has("resp")) {
                            String resp = resultJson.optString("resp");
                            if (resp.equalsIgnoreCase("0")) {
                                status = false;
                                NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.server_exception), 11, 0, false, "");
                            } else if (resp.equalsIgnoreCase("2")) {
                                status = false;
                                NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.no_right_ugc), 11, 0, false, "");
                            } else if (resp.equalsIgnoreCase("3")) {
                                status = false;
                                NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.ugc_title_exists), 11, 0, false, "");
                            } else if (resp.equalsIgnoreCase("4")) {
                                status = false;
                                NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.file_extension_unsupported), 11, 0, false, "");
                            } else if (resp.equalsIgnoreCase("5")) {
                                status = false;
                                NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.contenttype_unsupported), 11, 0, false, "");
                            } else if (resp.equalsIgnoreCase("6")) {
                                status = false;
                                NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.conversion_failed), 11, 0, false, "");
                            } else if (resp.equalsIgnoreCase("7")) {
                                status = false;
                                NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.ugc_upload_failed), 11, 0, false, "");
                            } else if (resp.equalsIgnoreCase("9")) {
                                status = false;
                                NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.ugc_push_licence_expired), 11, 0, false, "");
                            } else {
                                status = false;
                                NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.unknown_error) + resp, 11, 0, false, "");
                            }
                        }
                    }
                } catch (JSONException je) {
                    // Reached when the result is not JSON, for example the "offline" marker from
                    // doInBackground or another plain-text reply. Each known word gets its own
                    // message, and anything else falls back to server_exception.
                    status = false;
                    if (result.equalsIgnoreCase("timedout"))
                        NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.connection_timeout_exception), 11, 0, false, "");
                    else if (result.equalsIgnoreCase("wrongsettings"))
                        NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.server_connection_error), activity.getResources().getString(R.string.wrongproxysettings), 16, 0, false, "");
                    else if (result.equalsIgnoreCase("offline"))
                        NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.no_connectivity), 11, 0, false, "");
                    else if (result.equalsIgnoreCase("filedeleted")) {
                        NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.content_deleted_by_user), 11, 0, false, "");
                    } else
                        NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.server_exception), 11, 0, false, "");

                    Utils.logException(je, "", "");
                }
            } else {
                // A null result, from a failed or empty post, is reported as a connectivity
                // problem.
                NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.no_connectivity), 11, 0, false, "");
            }
            // Every non-cancelled run ends here. For example, a reply {"resp":"3"} shows
            // ugc_title_exists and stores "sent_but_failed", while {"cid":"42"} stores "sent".
            if (status)
                AppDatabase.getInstance().updateUploadStatus(upload, "sent");
            else
                AppDatabase.getInstance().updateUploadStatus(upload, "sent_but_failed");
        }

        @Override
        public void onPreExecute() {
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, -16777216);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A non-cancelable spinner keeps the user from dismissing it while the post is in
            // flight. onPostExecute is the only place that closes it.
            dialog.setCancelable(false);
            ProgressBar progressBar = new ProgressBar(activity);
            dialog.setContentView(progressBar);
            dialog.show();
        }

    }

    /**
     * Reads the outer uploads and typeface fields directly, so it only works after inflateLayout
     * has run.
     */
    public class UploadListAdapter extends BaseAdapter {
        public LayoutInflater inflater;

        public UploadListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Showing or hiding the empty message is a side effect of the count query, so the
            // message follows the list size each time the ListView asks for the count.
            if (uploads.size() == 0)
                emptyText.setVisibility(View.VISIBLE);
            else
                emptyText.setVisibility(View.GONE);
            return uploads.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the id, so ids are not stable across list changes.
            return position;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {

            // A new row is inflated on every call, and convertView is not reused.
            final UploadedVO upload = uploads.get(index);

            int percentage = upload.getPercentage();
            convertView = inflater.inflate(R.layout.videodownloadinflator, parent, false);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            ImageThumbLayout imageIcon = (ImageThumbLayout) convertView.findViewById(R.id.imageicon);
            ImageThumbLayout actionIcon = (ImageThumbLayout) convertView.findViewById(R.id.downloadicon);
            TextView percentageText = (TextView) convertView.findViewById(R.id.txtProgressPercentage);
            ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar1);
            progressBar.setMax(100);
            // The stored percentage is used directly against a maximum of 100. A value of -1 skips
            // the size text and the click listener below, so those rows cannot be tapped.
            progressBar.setProgress(percentage);
            try {
                // The title comes from data.title in the upload's stored JSON. If that path is
                // missing, the error is logged and the layout's default text stays.
                JSONObject json = new JSONObject(upload.getJsonObject());
                JSONObject dataJson = json.getJSONObject("data");
                title.setText(dataJson.getString("title"));
            } catch (JSONException je) {
                Utils.logException(je, "", "");
            }
            title.setTypeface(typeface);
            AppSession.getInstance().getUploadQueue().getActiveUploads().containsKey(upload.getCid());
            AppSession.getInstance().getUploadQueue().getQueuedUploads().containsKey(upload.getCid());
            if (!upload.getType().equalsIgnoreCase("video")) {
                upload.getType().equalsIgnoreCase("audio");
            }
            if (percentage != -1) {
                File file = new File(upload.getFilePath());
                // Bytes are divided by 1,000,000 to give megabytes. The total comes from the
                // file's current length on disk, and File.length returns 0 for a missing file.
                float progress = upload.getBytes() / 1000000.0f;
                float totalbytes = file.length() / 1000000.0f;
                // keep at most two decimals of each megabyte value
                String progressText = progress + "";
                String totalText = totalbytes + "";
                // Cuts each value to two places after the dot. For example, 1234567 bytes gives
                // "1.234567", the dot is at index 1, substring(0, 4) gives "1.23", and the row
                // shows "1.23MB/…MB". For "2.5" the cut index 4 exceeds the length 3, so Math.min
                // keeps "2.5".
                percentageText.setText(progressText.substring(0, Math.min(progressText.length(), progressText.lastIndexOf(".") + 3)) + "MB/" + totalText.substring(0, Math.min(totalText.length(), totalText.lastIndexOf(".") + 3)) + "MB");
                if (percentage == 100) {
                    uploads.remove(upload.getCid());
                    notifyDataSetChanged();
                }
                // Only rows that have a percentage open the options dialog.
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showOptionsDialog(upload);
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Needs the adapter set by bindViews. Calling it before inflation fails on the null listView.
     */
    public void refresh() {
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * The order matters. The text views must be found before loadUploads writes their texts, and
     * the list must be loaded before setAdapter so the first count already reflects the database.
     */
    public final void bindViews() {

        backButton = (ImageView) rootView.findViewById(R.id.back);
        listView = (ListView) rootView.findViewById(R.id.listView);
        titleText = (TextView) rootView.findViewById(R.id.categoryname);
        emptyText = (TextView) rootView.findViewById(R.id.notfound);
        RelativeLayout header = (RelativeLayout) rootView.findViewById(R.id.topBar);

        backButton.setScaleType(ImageView.ScaleType.FIT_START);

        // The header height is set by a helper relative to the activity.
        Utils.setLayoutHeightFraction(header, activity);

        titleText.setTypeface(typeface);
        emptyText.setTypeface(typeface);

        // Sizes come from the session in raw pixels, so they are not scaled again by density.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSession.getInstance().getHeaderTextSize());
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSession.getInstance().getContentTextSize());

        backButton.setOnClickListener(this);
        loadUploads();
        listView.setAdapter(new UploadListAdapter(activity));

    }

    /**
     * For an unrecognised status, none of the branches runs, so the list stays as it was
     * (initially empty) and both texts keep their layout defaults.
     */
    public final void loadUploads() {
        if (status.equalsIgnoreCase("sent")) {
            uploads = AppDatabase.getInstance().getUploadsByStatus("sent", null);
            emptyText.setText(activity.getResources().getString(R.string.no_sent_uploads));
            titleText.setText(activity.getResources().getString(R.string.sent_contents));
        } else if (status.equalsIgnoreCase("draft")) {
            uploads = AppDatabase.getInstance().getUploadsByStatus("draft", null);
            emptyText.setText(activity.getResources().getString(R.string.no_drafts_uploads));
            titleText.setText(activity.getResources().getString(R.string.draft_contents));
        } else if (status.equalsIgnoreCase("sent_but_failed")) {
            uploads = AppDatabase.getInstance().getUploadsByStatus("sent_but_failed", null);
            emptyText.setText(activity.getResources().getString(R.string.no_failed_uploads));
            titleText.setText(activity.getResources().getString(R.string.upload_failed_contents));
        }
    }

    @Override
    public void onClick(View view) {

        // Only the back button is registered with this listener. It finishes the activity, and any
        // other id is ignored.
        switch (view.getId()) {
            case R.id.back:
                closeScreen();
                break;
            default:
                break;
        }

    }

    /**
     * Returns null until inflateLayout has run.
     */
    public View getRootView() {
        return rootView;
    }

}
