/*
 * Shows a full-screen dialog while a category's package is downloaded and applied, then hands off
 * to the custom home screen. Lifecycle order matters: `onAttach` stores the context, `onCreate`
 * reads the download arguments and creates the receiver, and `onCreateView` inflates and binds the
 * layout. After that, `onActivityCreated` wires the views and may start the download at once,
 * while the user can otherwise choose install or skip. Progress arrives as local broadcasts to
 * `UpdateReceiver`, registered only between `onResume` and `onPause`, and a progress of 100
 * dismisses the dialog. The static `category` must be set before the dialog is shown, since its
 * image URL and name fill the header.
 */
package com.cysaro.dronalite.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.ijp.R;

import dhq__.e7.AppDatabase;
import dhq__.listeners.DownloadListener;

import java.io.File;

@Deprecated
public class HomeScreenUpdateFragment extends DialogFragment implements View.OnClickListener, DownloadListener {

    public ProgressBar progressBar;
    /**
     * Static, so it is shared by every instance and survives the fragment; `onCreateView` reads it
     * with no null check, and a failure there is only logged, leaving the rest of the header
     * unset.
     */
    public static CategoryVO category;
    @BindView(R.id.txt_app_name)
    public TextView txtAppName;
    @BindView(R.id.img_app_logo)
    public ImageThumbLayout imgAppIcon;
    @BindView(R.id.tv_do_not_close)
    public TextView tvDoNotClose;
    @BindView(R.id.tv_necessary)
    public TextView tvNecessary;
    @BindView(R.id.title_textview)
    public TextView titleTextview;
    public TextView installTextView;
    public Typeface lightTypeface;
    public TextView closeMessageTextView;
    public TextView skipTextView;
    public RelativeLayout progressSection;
    public RelativeLayout installSection;
    public RelativeLayout skipSection;
    public RelativeLayout contentSection;
    /**
     * Read from the fragment arguments in `onCreate`. `downloadType` decides whether skipping is
     * offered, and `categoryId` is prefixed with `"cat"` for store and download keys.
     */
    public String downloadUrl, categoryId, downloadType;
    /**
     * When true, `onActivityCreated` starts the download without waiting for a click, and the
     * progress receiver shows stage titles.
     */
    public boolean initialUpgrade;
    public UpdateReceiver updateReceiver;
    public Typeface regularTypeface;
    public View rootView;
    public Context context;

    public HomeScreenUpdateFragment() {
        // Required empty public constructor
    }

    /**
     * These static helpers let the inner `UpdateReceiver` reach the fragment's state and actions
     * through an explicit fragment reference.
     */
    public static ProgressBar getProgressBar(HomeScreenUpdateFragment fragment) {
        return fragment.progressBar;
    }

    public static boolean isInitialUpgrade(HomeScreenUpdateFragment fragment) {
        return fragment.initialUpgrade;
    }

    public static void handleDownloadComplete(HomeScreenUpdateFragment fragment) {
        fragment.onDownloadComplete();
    }

    public static void handleInternetLost(HomeScreenUpdateFragment fragment) {
        fragment.showOfflineState();
    }

    public void reportError(Exception e, String functionName) {
        Utils.logException(e, functionName, "HomeScreenUpdateFragment");
    }

    /**
     * Needs `rootView`, so it must run after `onCreateView`. A `downloadType` of `"OPT"` shows the
     * skip button, `"FORCE"` hides it, and any other value leaves the layout's default visibility.
     */
    public void setUpViews() {
        installTextView = (TextView) rootView.findViewById(R.id.install_textview);
        closeMessageTextView = (TextView) rootView.findViewById(R.id.close_message_textview);
        skipTextView = (TextView) rootView.findViewById(R.id.skip_textview);
        installSection = (RelativeLayout) rootView.findViewById(R.id.install_section);
        contentSection = (RelativeLayout) rootView.findViewById(R.id.content_section);
        progressSection = (RelativeLayout) rootView.findViewById(R.id.progress_section);
        skipSection = (RelativeLayout) rootView.findViewById(R.id.skip_section);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        if (downloadType.equalsIgnoreCase("OPT")) {
            skipSection.setVisibility(View.VISIBLE);
        } else if (downloadType.equalsIgnoreCase("FORCE")) {
            skipSection.setVisibility(View.GONE);
        }

        titleTextview.setTypeface(regularTypeface);
        installTextView.setTypeface(regularTypeface);
        closeMessageTextView.setTypeface(regularTypeface);
        skipTextView.setTypeface(regularTypeface);
        installSection.setOnClickListener(this);
        skipSection.setOnClickListener(this);
        // Install is given the pressed background from the start, marking it as the default
        // choice.
        installSection.setBackgroundResource(R.drawable.button_custom_homescreen_pressed);
    }

    /**
     * Hides the choice UI either way. If data is allowed, it shows progress and queues the
     * package, for example `categoryId` `"42"` as `"cat42"`, with this fragment as the download
     * listener. Otherwise it only changes the title, and the progress section stays hidden.
     */
    public void startUpdate() {
        contentSection.setVisibility(View.GONE);
        skipSection.setVisibility(View.GONE);
        if (Utils.isSeamlessDataAllowed(context)) {
            if (initialUpgrade) {
                titleTextview.setText(getResources().getString(R.string.checking_update));
            } else {
                titleTextview.setText(getResources().getString(R.string.installing_update));
            }
            progressSection.setVisibility(View.VISIBLE);
            Utils.queueVideoDownload(downloadUrl, "cat" + categoryId, null, context, this, 1);
        } else {
            titleTextview.setText(getResources().getString(R.string.you_are_offline));
        }
    }

    public final void registerReceiver() {
        try {
            IntentFilter ifilter = new IntentFilter();
            // Registered with priority 1 for the three actions handled in `UpdateReceiver`; any
            // failure is only logged, which leaves the dialog without progress updates.
            ifilter.setPriority(1);
            ifilter.addAction("finish_all_activities_close_app");
            ifilter.addAction("action_progress_update");
            ifilter.addAction("internetLost");
            Utils.registerLocalReceiver(context, ifilter, updateReceiver);
        } catch (Exception e) {
            reportError(e, "registerLocalBroadCastManager");
        }
    }

    @Override
    public void onFileDownloadStarted() {
        Utils.logMessage("e", "Custom Home Screen", "Download started");
    }

    /**
     * Left empty because completion is detected by the progress broadcast reaching 100, which
     * calls `onDownloadComplete`.
     */
    @Override
    public void onFileDownloadComplete(Integer downloadId, Context context, String path) {

    }

    @Override
    public void onFileDownloadCancel() {
        Utils.logMessage("e", "Custom Home Screen", "Download canceled");
    }

    /**
     * Hides all four sections, leaving only the title, so the user can leave only with the back
     * key.
     */
    public final void showOfflineState() {
        contentSection.setVisibility(View.GONE);
        progressSection.setVisibility(View.GONE);
        installSection.setVisibility(View.GONE);
        skipSection.setVisibility(View.GONE);
        titleTextview.setText(getResources().getString(R.string.you_are_offline));
    }

    /**
     * Dismisses first, then broadcasts `open_custom_home_screen` so the host can show the new home
     * screen.
     */
    public final void onDownloadComplete() {
        Utils.logMessage("e", "Custom Home Screen", "Download completed");
        dismiss();
        Utils.sendLocalBroadcast("open_custom_home_screen", context, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setUpViews();

        // `startUpdate` may still run below; when offline it only resets the same offline title.
        if (!Utils.isSeamlessDataAllowed(context)) {
            showOfflineState();
        }

        // Becomes true only when both the stored current category and the static `category` exist
        // and their ids differ; an exception while comparing, for example a null id, is logged and
        // the flag stays false.
        boolean isDifferentCategory = false;
        CategoryVO mCategoryDb = AppDatabase.getInstance().getCurrentCategory();
        if (mCategoryDb != null) {
            if (category != null) {
                try {
                    if (!mCategoryDb.getCategoryId().equals(category.getCategoryId())) {
                        isDifferentCategory = true;
                    }
                } catch (Exception e) {
                    Utils.logException(e, "onActivityCreated", "HomeScreenUpdateFragment");
                }
            }
        }

        // Any one of three triggers starts the download. For example, with `initialUpgrade` false,
        // no pending update for `"cat42"` and the same category, the dialog waits on the install
        // or skip buttons.
        if (initialUpgrade || AppDatabase.getInstance().isCategoryUpdatePending("cat" + categoryId) || isDifferentCategory) {
            startUpdate();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Every later method uses this stored activity as its context, so none of them may run
            // before `onAttach`.
            context = activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        // Install starts the same flow as the automatic start. Skip closes the dialog and
        // broadcasts `action_show_old_homescrn` so the host keeps the old home screen.
        switch (v.getId()) {
            case R.id.install_section:
                startUpdate();
                break;
            case R.id.skip_section:
                dismiss();
                Utils.sendLocalBroadcast("action_show_old_homescrn", context, null);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            downloadUrl = getArguments().getString("package_download_url");
            categoryId = getArguments().getString("package_category_id");
            downloadType = getArguments().getString("package_download_type");
            initialUpgrade = getArguments().getBoolean("package_initial_upgrade");
        }
        updateReceiver = new UpdateReceiver();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        // Back press dismisses the dialog and also finishes the host activity, so leaving the
        // update screen closes the activity.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                dismiss();
                getActivity().finish();
            }
        };
        try {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            Utils.logException(e, "onCreateDialog", "HomeScreenUpdateFragment");
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Inflate the layout for this fragment
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // The transparent background set here is replaced by white in `onStart`, which runs
            // after `onCreateView`.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().setCanceledOnTouchOutside(false);
            rootView = inflater.inflate(R.layout.fragment_home_screen_update, container, false);
            ButterKnife.bind(this, rootView);

            lightTypeface = Typeface.createFromAsset(context.getAssets(), "Montserrat_Light.ttf");
            Typeface.createFromAsset(context.getAssets(), "Montserrat_ExtraLight.ttf");
            regularTypeface = Typeface.createFromAsset(context.getAssets(), "Montserrat_Regular.ttf");

            // The cached icon is expected at `<filesDir>/dhq/Images/<name from the image
            // URL>.png`.
            String appImagePathAppIcon = context.getFilesDir() + "/dhq/Images";
            File dir = new File(appImagePathAppIcon);
            File appIcon = new File(dir, Utils.getFileNameFromUrl(category.getImageUrl()) + ".png");

            // The locally cached icon is shown if it decodes; otherwise the bundled `appicon` is
            // used.
            if (Utils.decodeBitmapFile(appIcon) != null) {
                imgAppIcon.setImageBitmap(Utils.decodeBitmapFile(appIcon));
            } else {
                imgAppIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                        R.drawable.appicon));
            }

            // Glide then loads the same URL asynchronously, with `appicon` as the placeholder, and
            // replaces whatever bitmap was set above once the load finishes.
            if ((category.getImageUrl() != null) && (!category.getImageUrl().isEmpty())) {
                DrawableTypeRequest<String> iamageLoader = Glide.with(context)
                        .load(category.getImageUrl());
                iamageLoader.placeholder(R.drawable.appicon);
                iamageLoader.diskCacheStrategy(DiskCacheStrategy.ALL);
                iamageLoader.into(imgAppIcon);
            }

            Utils.processImageFile(appIcon);

            imgAppIcon.setScaleType(ImageView.ScaleType.FIT_XY);
            txtAppName.setText(Utils.decodeUnicodeEscapes(category.getName()));
            txtAppName.setTypeface(Typeface.createFromAsset(context.getAssets(), "Montserrat_Light.ttf"));

            // The light typeface set here is overridden by `setUpViews`, which `onActivityCreated`
            // calls after `onCreateView`, so the title ends up in the regular typeface.
            titleTextview.setTypeface(lightTypeface);

        } catch (Exception e) {
            reportError(e, "onCreateView");
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Unregistered on pause and registered again on resume, so progress broadcasts sent while
        // the fragment is paused are not received.
        Utils.unregisterLocalReceiver(context, updateReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            final Dialog dialog = getDialog();
            if (dialog != null) {
                // Stretches the dialog window to full screen after it is created, since the size
                // cannot be set before `onStart`.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            }
        } catch (Exception e) {
            Utils.logException(e, "onStart", "HomeScreenUpdateFragment");
        }
    }

    /**
     * Handles the three registered actions: close the app, progress updates, and lost internet.
     * Any exception, such as a missing extra, is logged rather than thrown.
     */
    public class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("finish_all_activities_close_app")) {
                    dismiss();
                } else if (intent.getAction().equals("action_progress_update")) {
                    // Progress is read from a nested bundle under the extra `"bundle"`, key
                    // `"action_progress_update"`; if the bundle is absent, the resulting exception
                    // goes to the catch.
                    Bundle b = intent.getExtras().getBundle("bundle");
                    int progress = b.getInt("action_progress_update");
                    Utils.logMessage("e", "Custom Home Screen", "Progress:" + progress);
                    getProgressBar(HomeScreenUpdateFragment.this).setProgress(progress);

                    // Stage titles change only at exactly 40, 70 and 90, and only for an initial
                    // upgrade. A value such as 55 keeps the previous title, while 100 completes
                    // the flow whatever `initialUpgrade` is.
                    if (progress == 40 && isInitialUpgrade(HomeScreenUpdateFragment.this)) {
                        titleTextview.setText(getResources().getString(R.string.assets_update));
                    } else if (progress == 70 && isInitialUpgrade(HomeScreenUpdateFragment.this)) {
                        titleTextview.setText(getResources().getString(R.string.config_update));
                    } else if (progress == 90 && isInitialUpgrade(HomeScreenUpdateFragment.this)) {
                        titleTextview.setText(getResources().getString(R.string.ready_update));
                    }


                    if (progress == 100) {
                        handleDownloadComplete(HomeScreenUpdateFragment.this);
                    }
                } else if (intent.getAction().equals("internetLost")) {
                    handleInternetLost(HomeScreenUpdateFragment.this);
                }

            } catch (Exception e) {
                reportError(e, "onReceive");
            }
        }
    }


}
