/*
 * Shows a square alert dialog in one of four modes, chosen by an integer in the fragment
 * arguments. Two modes are a screenshot or shake prompt that leads to a bug report, and two are an
 * account-lock notice that either opens an info link or closes the app. The factory methods pack
 * every input into the arguments Bundle. setupViews, run on each onResume, reads them back into
 * the screenType and lockInfo or screenshotPath fields and then fills the layout. onStart sizes
 * the window, and the button handler and onDismiss act on the screenType field, so they see the
 * mode that setupViews parsed.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.BugReportWebviewActivity;
import com.cysaro.ijp.R;

import org.json.JSONObject;

/**
 * Keeps a public no-argument constructor and takes its state only through the arguments Bundle,
 * because the framework recreates fragments reflectively and only the arguments survive.
 */
public class ScreenshotDialogFragment extends DialogFragment {

    /**
     * Filled from the arguments in setupViews only for modes other than 3 and 4, and handed to the
     * bug report launch for modes 1 and 2.
     */
    public String screenshotPath;
    // 1 screenshot, 2 shake, 3 account lock with info link, 4 account lock closing the app
    public int screenType = 1;
    /**
     * Parsed from the account_lock_array argument string in setupViews for modes 3 and 4; it stays
     * null if that parse fails.
     */
    public JSONObject lockInfo;

    public ScreenshotDialogFragment() {
        // Required empty public constructor
    }


    /**
     * Builds a screenshot or shake dialog. The four report values are stored under their own keys
     * and read back only when the button is tapped in a mode other than 3. The environment value
     * goes under the key plugin_evn, which the click handler must spell the same way.
     */
    public static ScreenshotDialogFragment newInstance(String screenshotPath, int screenType, String sourceType
            , String iconId, String pluginEnv, String pluginVersion) {
        ScreenshotDialogFragment screenshotDialogFragment = new ScreenshotDialogFragment();
        Bundle args = new Bundle();
        args.putString("key_screenshot_path", screenshotPath);
        args.putInt("key_screen_type", screenType);
        args.putString("source_type", sourceType);
        args.putString("icon_id", iconId);
        args.putString("plugin_evn", pluginEnv);
        args.putString("plugin_version", pluginVersion);

        screenshotDialogFragment.setArguments(args);
        return screenshotDialogFragment;
    }
    /**
     * Stores the lock JSON as a string because a Bundle cannot hold a JSONObject; setupViews
     * parses it back. The JSON is logged at error level first, so a null lock throws here.
     */
    public static ScreenshotDialogFragment newLockInstance(JSONObject lock, int screenType) {
        ScreenshotDialogFragment screenshotDialogFragment = new ScreenshotDialogFragment();

        Utils.logMessage("e","ScreenshotDialogFragment",lock.toString());

        Bundle args = new Bundle();
        args.putInt("key_screen_type", screenType);
        args.putString("account_lock_array", lock.toString());
        screenshotDialogFragment.setArguments(args);
        return screenshotDialogFragment;
    }

    /**
     * Inflates the layout with a null parent because no dialog window exists yet, then removes the
     * title bar. The views are found later through the window's decor view, not through
     * onCreateView.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.screenshot_dialog, null);
        builder.setView(view);
        Dialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        resizeDialog();
    }

    /**
     * Makes the window square: take the shorter screen side, keep 90 percent of it, add 40 dp,
     * then cap at 415 dp. For a 1080 by 1920 screen, 1080 becomes 972; if Utils.dpToPx returned
     * 110 for 40 and 1141 for 415, the side is 1082, which is under the cap. It returns early when
     * there is no dialog or window yet.
     */
    public final void resizeDialog() {
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }


        DisplayMetrics displayMetrics = Utils.getDisplayMetrics(getActivity());

        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        int smallerSide = (screenWidth > screenHeight) ? screenHeight : screenWidth;
        smallerSide = (int) (smallerSide * 0.90);
        smallerSide = smallerSide + Utils.dpToPx(getActivity(), 40);
        int maxSide = Utils.dpToPx(getActivity(), 415);
        smallerSide = (smallerSide > maxSide) ? maxSide : smallerSide;
        getDialog().getWindow().setLayout(smallerSide, smallerSide);
    }

    /**
     * The views are filled on every resume, not once, so coming back to the dialog re-reads the
     * arguments and reloads the web page.
     */
    @Override
    public void onResume() {
        super.onResume();
        setupViews();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * Only mode 3 broadcasts the close-app request on dismiss; mode 4 sends it only from its
     * button. screenType here is the value setupViews set, or the default 1 if setupViews never
     * ran.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (screenType == 3) {
            Utils.sendLocalBroadcast("finish_all_activities_close_app", getActivity(), null);
        }
    }

    /**
     * Finds every view through the dialog window's decor view, so the dialog must already exist.
     * If any level is missing it returns without touching the views.
     */
    public final void setupViews() {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        if (dialog.getWindow() == null) {
            return;
        }
        if (dialog.getWindow().getDecorView() == null) {
            return;
        }
        View view = dialog.getWindow().getDecorView();
        if (view == null) {
            return;
        }
        final TextView textView1 = view.findViewById(R.id.text_bug_feedback);
        final TextView textView = view.findViewById(R.id.textView);
        final TextView textView2 = view.findViewById(R.id.textView2);
        final TextView textViewAccLock = view.findViewById(R.id.textViewAccLock);
        final ImageView image = view.findViewById(R.id.iv_screenshot);

        final LinearLayout layout_screenshot = view.findViewById(R.id.ll_id_screenshot);
        final LinearLayout layout_accunt_lock =view.findViewById(R.id.ll_id_account_lock);

        final  WebView webView = view.findViewById(R.id.iv_screenshot_svg);

        Typeface typefaceRegular = Typeface.createFromAsset(getContext().getAssets(), "Montserrat_Regular.ttf");
        Typeface typefaceLight = Typeface.createFromAsset(getContext().getAssets(), "Montserrat_Light.ttf");
        Typeface typefaceSemiBold = Typeface.createFromAsset(getContext().getAssets(), "Montserrat_SemiBold.ttf");

        textView.setTypeface(typefaceRegular);
        textView2.setTypeface(typefaceLight);
        textViewAccLock.setTypeface(typefaceLight);
        textView1.setTypeface(typefaceSemiBold);

        // The mode argument defaults to 1 when it is absent. Lock modes replace lockInfo with the
        // parsed JSON; a parse failure is logged and leaves lockInfo unchanged.
        if (getArguments() != null) {
            screenType = getArguments().getInt("key_screen_type", 1);
            if (screenType == 3 || screenType == 4) {
                try {
                    lockInfo = new JSONObject(getArguments().getString("account_lock_array"));
                } catch (Exception e) {
                    Utils.logException(e, "fnInitialize", "ScreenshotDialogFragment");
                }
            } else {
                screenshotPath = getArguments().getString("key_screenshot_path");
            }
        }

        // Script is turned on before either asset page is loaded in modes 1 and 2; the lock modes
        // hide the web view instead.
        webView.getSettings().setJavaScriptEnabled(true);


        switch (screenType) {
            case 2:
                textView.setText(getResources().getString(R.string.shake_detected));
                textView2.setText(getResources().getString(R.string.shake_capture_message));

                webView.loadUrl("file:///android_asset/reporting/shake.html");
                break;
            // The button label comes from action_button_text and falls back to the more_info
            // string when that key is empty or missing, since optString returns an empty string
            // for a missing key.
            case 3:
                layout_screenshot.setVisibility(View.GONE);
                layout_accunt_lock.setVisibility(View.VISIBLE);
                textViewAccLock.setText(lockInfo.optString("lock_msg"));

                if(lockInfo.optString("action_button_text") != null && !lockInfo.optString("action_button_text").isEmpty())
                    textView1.setText(lockInfo.optString("action_button_text"));
                else
                    textView1.setText(R.string.more_info);

                // When img_url is given, Glide loads it into the image view, showing the bundled
                // lock drawable until it arrives and with no fade. Without it, the drawable is set
                // directly. Either way the image replaces the web view.
                if(lockInfo.optString("img_url") != null && !lockInfo.optString("img_url").isEmpty()){
                DrawableTypeRequest<String> builder = Glide.with(getActivity()).load(lockInfo.optString("img_url"));
                builder.placeholder(R.drawable.lock_screen);
                builder.dontAnimate();
                builder.into(image);
                webView.setVisibility(View.GONE);
                image.setVisibility(View.VISIBLE);
                }
                else {
                    webView.setVisibility(View.GONE);
                    image.setVisibility(View.VISIBLE);
                    image.setImageResource(R.drawable.lock_screen);
                }
                break;
            // Uses a fixed close-app label and always the bundled drawable, ignoring any label or
            // image URL in the lock JSON.
            case 4:
                layout_screenshot.setVisibility(View.GONE);
                layout_accunt_lock.setVisibility(View.VISIBLE);
                textViewAccLock.setText(lockInfo.optString("lock_msg"));
                textView1.setText(R.string.close_app);

                webView.setVisibility(View.GONE);
                image.setVisibility(View.VISIBLE);
                image.setImageResource(R.drawable.lock_screen);

                break;
            case 1:
                textView.setText(getResources().getString(R.string.screenshot_detected));
                textView2.setText(getResources().getString(R.string.screenshot_capture_message));
                webView.loadUrl("file:///android_asset/reporting/screenshot.html");
                break;
        }

        // Reads the arguments again at tap time rather than using the fields: the info URL only
        // for mode 3, and the four report values otherwise. The test uses the raw key_screen_type
        // argument, which reads as 0 when absent, while the switch below uses the screenType
        // field.
        textView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String url = null;
                String sourceType=null;
                String icon_id=null;
                String plugin_evn = null;
                String plugin_version =null;
                    if(getArguments() != null){
                        if(getArguments().getInt("key_screen_type") == 3){
                            try{
                                url = getLockInfo().optString("info_url");
                            }catch (Exception e) {
                                Utils.logException(e, "fnInitialize", "ScreenshotDialogFragment");
                            }
                        }else {
                             sourceType=getArguments().getString("source_type");
                             icon_id= getArguments().getString("icon_id");
                             plugin_evn = getArguments().getString("plugin_evn");
                             plugin_version =getArguments().getString("plugin_version");
                        }

                    }

                // Modes 1 and 2 open the bug report screen with the screenshot path and report
                // values, then close the dialog. Mode 3 tries to open info_url in a viewer and
                // logs any failure, such as a null or unhandled URL. It then finishes the activity
                // and broadcasts the close-app request whether or not the link opened. Mode 4 only
                // finishes and broadcasts. Any other value does nothing.
                switch (screenType) {
                    case 1:
                    case 2:
                        BugReportWebviewActivity.launchBugReport(getActivity(), "BUG", "", "",
                                getScreenshotPath(),sourceType,icon_id,plugin_evn,plugin_version);
                        dismiss();
                        break;
                    case 3:
                        if(getActivity() != null) {
                            try {
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                getActivity().startActivity(intent);
                            } catch (Exception e) {
                                Utils.logException(e, "onClick", "ScreenshotDialogFragment");
                            }
                            getActivity().finish();
                            Utils.sendLocalBroadcast("finish_all_activities_close_app", getActivity(), null);
                        }
                        break;
                    case 4:
                        if(getActivity() != null) {
                            getActivity().finish();
                            Utils.sendLocalBroadcast("finish_all_activities_close_app", getActivity(), null);
                        }
                        break;
                    default:


                        break;
                }

            }
        });


    }

    private String getScreenshotPath() {
        return screenshotPath;
    }
    private JSONObject getLockInfo() {
        return lockInfo;
    }
}
