/*
 * Shows the current content's form as a scrolling list with one row per control, writes each
 * answer back into that control, checks required answers and sends them to the server. onCreate
 * calls init, which calls populateList; that builds a FormAdapter over AppSession's control list.
 * Row listeners, validateForm, putFormBuilderResponse and clearAnswerList all read and write that
 * same list, so the model in the session holds every answer and the row views hold none. Submit
 * and reset go through showConfirmation; a submit runs SubmitTask, which posts the JSON from
 * putFormBuilderResponse or queues it in AppDatabase when offline. A Timer started in onResume
 * counts seconds in elapsedTime, and update() adds them to the content's watched time when the
 * screen stops or is cleared.
 */
package com.cysaro.dronalite.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.dronalite.vo.FormBuilderVO;
import com.cysaro.dronalite.vo.GridRowVO;
import com.cysaro.dronalite.vo.OptionsVO;
import com.cysaro.ijp.R;

import app.notification.AppSession;
import app.notification.NotificationHelper;
import app.data.ActivityHelper;
import app.data.AppDatabase;
import app.image.ImageLoader;
import app.net.ApiClient;
import app.ui.dialog.CustomDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Handles taps on the top bar's back and submit sections itself through onClick. Its nested
 * adapter, task, touch listener and receiver reach its state through the static forwarders below.
 */
public class FormBuilderPagesActivity extends AbstractAppPauseActivity implements View.OnClickListener {

    public static final String TAG = FormBuilderPagesActivity.class.getSimpleName();
    // UI
    public RelativeLayout backSection, submitSection, quizViewpagerSection, rlQuizView, topBar, content_layout;
    /**
     * Created in onCreate and registered through registerCloseReceiver on every onResume. It is
     * unregistered in onDestroy.
     */
    public FinishReceiver finishBroadcastReceiver;

    public TextView categoryname, txtSubmittingYourAns, txtSubmitting;
    /**
     * init loads fontClanPro and fontHelveticaLt from the same light font asset and
     * fontGothamProSB from a semibold one. getLightTypeface returns the first, getBodyTypeface the
     * third and getSemiBoldTypeface the second.
     */
    public Typeface fontClanPro;
    public Typeface fontGothamProSB;
    public Typeface fontHelveticaLt;
    /**
     * The top bar height from its layout params, read in init. It sizes the back section, and
     * FormAdapter shows a row's submit bar only when this is above zero.
     */
    public int topBarHeight;
    /**
     * Seconds counted by the timer task, one per tick. update() adds the count to the content's
     * watched time, and onStop and clearAnswerList then reset it to 0 so the same seconds are not
     * added twice.
     */
    public long elapsedTime = 0L;
    /**
     * A new Timer is created on each onResume, because a cancelled Timer cannot be scheduled
     * again.
     */
    public Timer timer;
    public ListView listView;
    public AppVO applicationVo;
    /**
     * getView assigns these on every row it builds, so they refer to the buttons of the most
     * recently built row.
     */
    public Button btnSubmit, btnReset;
    public LinearLayout llBottomBarContainer;
    /**
     * Replaced by a new dialog on each showConfirmation call. Its button handlers look it up
     * through getMessageDialog to dismiss it.
     */
    public CustomDialog messageDialogForConfirmation;
    public SharedPreferences sharedPreferences;

    /**
     * Hides the top bar or shows it again as the finger drags the list; it is attached to listView
     * in init.
     */
    public ScrollTouchListener scrollTouchListener;

    /**
     * Runs when a date is chosen in the dialog opened with id 104. It writes into pickerCalendar,
     * which is the same Calendar the row passed to showPickerDialog, so that row's calendar keeps
     * the chosen date.
     */
    public final DatePickerDialog.OnDateSetListener m_dateListener = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            try {
                // DatePicker months and Calendar.MONTH both start at 0, so the value is stored as
                // given; updateDateText adds 1 only for display.
                pickerCalendar.set(Calendar.YEAR, year);
                pickerCalendar.set(Calendar.MONTH, monthOfYear);
                pickerCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The targets are cleared only after the text is written, because updateDateText
                // needs both dateTimeTarget and pickerCalendar to be set.
                updateDateText(dateTimeTarget, pickerCalendar);
                clearPickerTargets();
            } catch (Exception e) {
                Utils.logException(e, "onDateSet", TAG);
            }
        }
    };
    /**
     * Runs when a time is chosen in the dialog opened with id 105. The hour uses the 24-hour
     * field, matching the 24-hour dialog built in onCreateDialog.
     */
    public final TimePickerDialog.OnTimeSetListener m_timeListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            try {
                pickerCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                pickerCalendar.set(Calendar.MINUTE, minute);
                updateTimeText(dateTimeTarget, pickerCalendar);
                clearPickerTargets();
            } catch (Exception e) {
                Utils.logException(e, "onTimeSet", TAG);
            }
        }
    };
    /**
     * Shown when a submit starts and hidden first thing in SubmitTask.onPostExecute. init gives it
     * a touch listener that consumes every touch, so the form cannot be edited while a submit
     * runs.
     */
    public RelativeLayout overlaySubmitting;
    public RelativeLayout topBarSection;
    /**
     * Holds the most recently started submit. A new submit cancels the previous one before
     * replacing it.
     */
    public SubmitTask submitTask = null;
    /**
     * Set to true only by the dialog's third button, and to false by the plain submit.
     * onPostExecute reads it to decide whether to move on to the up-next content.
     */
    public boolean submitConfirm = false;
    /**
     * dateTimeTarget and pickerCalendar are set by showPickerDialog and cleared by
     * clearPickerTargets after each pick. pickerIndex is never cleared and always selects the
     * control whose subAns receives the picked text.
     */
    public TextView dateTimeTarget;
    public Calendar pickerCalendar;
    public int pickerIndex;
    public ImageThumbLayout topbarlogo;
    public ImageView moreOptions, back;
    public GifImageView progressbar;


    /**
     * Each call builds a new JSON object from the current answers. SubmitTask calls this on its
     * background thread.
     */
    public static JSONObject getResponseJson(FormBuilderPagesActivity formBuilderPagesActivity) {
        return formBuilderPagesActivity.putFormBuilderResponse();
    }

    public static RelativeLayout getOverlayLayout(FormBuilderPagesActivity formBuilderPagesActivity) {
        return formBuilderPagesActivity.overlaySubmitting;
    }

    public static boolean isSubmitConfirmed(FormBuilderPagesActivity formBuilderPagesActivity) {
        return formBuilderPagesActivity.submitConfirm;
    }

    /**
     * Returns the value it stores, so the call can also be used as an expression.
     */
    public static boolean setSubmitConfirmed(FormBuilderPagesActivity formBuilderPagesActivity, boolean b) {
        formBuilderPagesActivity.submitConfirm = b;
        return b;
    }

    public static void clearAnswers(FormBuilderPagesActivity formBuilderPagesActivity) {
        formBuilderPagesActivity.clearAnswerList();
    }

    public static void closeActivity(FormBuilderPagesActivity formBuilderPagesActivity) {
        formBuilderPagesActivity.closeActivity();
    }

    public static SubmitTask getSubmitTask(FormBuilderPagesActivity formBuilderPagesActivity) {
        return formBuilderPagesActivity.submitTask;
    }

    /**
     * Like setSubmitConfirmed, this stores the task and returns the same reference.
     */
    public static SubmitTask setSubmitTask(FormBuilderPagesActivity formBuilderPagesActivity, SubmitTask submitTask1) {
        formBuilderPagesActivity.submitTask = submitTask1;
        return submitTask1;
    }

    public static CustomDialog getMessageDialog(FormBuilderPagesActivity formBuilderPagesActivity) {
        return formBuilderPagesActivity.messageDialogForConfirmation;
    }

    public static ListView getListView(FormBuilderPagesActivity formBuilderPagesActivity) {
        return formBuilderPagesActivity.listView;
    }

    public static Calendar getPickerCalendar(FormBuilderPagesActivity formBuilderPagesActivity) {
        return formBuilderPagesActivity.pickerCalendar;
    }

    public static TextView getDateTimeTarget(FormBuilderPagesActivity formBuilderPagesActivity) {
        return formBuilderPagesActivity.dateTimeTarget;
    }

    public static void resetPickerTargets(FormBuilderPagesActivity formBuilderPagesActivity) {
        formBuilderPagesActivity.clearPickerTargets();
    }

    public static RelativeLayout getTopBarSection(FormBuilderPagesActivity formBuilderPagesActivity) {
        return formBuilderPagesActivity.topBarSection;
    }

    public static int getHeaderHeight(FormBuilderPagesActivity formBuilderPagesActivity) {
        return formBuilderPagesActivity.topBarHeight;
    }

    public static Typeface getSemiBoldTypeface(FormBuilderPagesActivity formBuilderPagesActivity) {
        return formBuilderPagesActivity.fontGothamProSB;
    }

    public static Typeface getLightTypeface(FormBuilderPagesActivity formBuilderPagesActivity) {
        return formBuilderPagesActivity.fontClanPro;
    }

    public static Typeface getBodyTypeface(FormBuilderPagesActivity formBuilderPagesActivity) {
        return formBuilderPagesActivity.fontHelveticaLt;
    }

    public static String getLogTag() {
        return TAG;
    }

    public static void setDateText(FormBuilderPagesActivity formBuilderPagesActivity, TextView textView, Calendar calendar) {
        formBuilderPagesActivity.updateDateText(textView, calendar);
    }

    public static void setTimeText(FormBuilderPagesActivity formBuilderPagesActivity, TextView textView, Calendar calendar) {
        formBuilderPagesActivity.updateTimeText(textView, calendar);
    }

    /**
     * Called from the timer thread once per second. It post-increments, so it returns the count
     * from before the tick.
     */
    public static long incrementElapsed(FormBuilderPagesActivity formBuilderPagesActivity) {
        return formBuilderPagesActivity.elapsedTime++;
    }

    public static boolean isFormValid(FormBuilderPagesActivity formBuilderPagesActivity) {
        return formBuilderPagesActivity.validateForm();
    }

    public static void showConfirmationFor(FormBuilderPagesActivity formBuilderPagesActivity, String string, int n) {
        formBuilderPagesActivity.showConfirmation(string, n);
    }

    /**
     * Resets every control to unanswered: the answer map is emptied, subAns becomes "", the
     * not-applicable flag is set and grid rows lose their answers. Reset confirmation (103), a
     * successful submit and onDestroy call it. It also stops the timer, clears the watched time,
     * saves the content and redraws the list.
     */
    public final void clearAnswerList() {
        try {
            for (int i = 0; i < AppSession.getInstance().getCurrentContent().getControl_list().size(); i++) {
                AppSession.getInstance().getCurrentContent().getControl_list().get(i).getAnswerMap().clear();
                AppSession.getInstance().getCurrentContent().getControl_list().get(i).setSubAns("");
                // Setting not-applicable on every control means sliders start as "not applicable",
                // which validateForm and putFormBuilderResponse both skip.
                AppSession.getInstance().getCurrentContent().getControl_list().get(i).setNotApplicable(true);
                if (AppSession.getInstance().getCurrentContent().getControl_list().get(i).getRow().size() > 0) {
                    ArrayList<GridRowVO> rows = AppSession.getInstance().getCurrentContent().getControl_list().get(i).getRow();
                    for (int j = 0; j < rows.size(); j++) {
                        rows.get(j).setAnswer("");
                    }
                    AppSession.getInstance().getCurrentContent().getControl_list().get(i).setRow(rows);
                }
            }
            // When a timer exists, its seconds are dropped rather than added, because the watched
            // time is set to 0 on the next statement anyway.
            if (timer != null) {
                timer.cancel();
                elapsedTime = 0;
            }
            AppSession.getInstance().getCurrentContent().setSlideWatchedTime(0);
            // update() adds the current elapsedTime to the watched time of 0 and saves the
            // content, so the cleared answers are stored in AppDatabase before the list redraws.
            update();
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        } catch (Exception e) {
            Utils.logException(e, "clearAnswerList", TAG);
        }
    }

    public final void closeActivity() {
        finish();
    }

    /**
     * Walks the controls in list order and stops at the first incomplete one. It highlights and
     * scrolls to that control, then returns false; if every control passes, it returns true.
     * Sections are skipped, and each type has its own rule below.
     */
    public final boolean validateForm() {
        try {
            ArrayList<FormBuilderVO> control_array = AppSession.getInstance().getCurrentContent().getControl_list();
            for (int i = 0; i < control_array.size(); i++) {
                if (control_array.get(i).getType().equalsIgnoreCase("section")) continue;
                // Textbox and textarea controls skip this whole block and are checked only on
                // their subAns at the end of the loop.
                if (!control_array.get(i).getType().equalsIgnoreCase("textbox") && !control_array.get(i).getType().equalsIgnoreCase("textarea")) {
                    if (control_array.get(i).getType().equalsIgnoreCase("dropdown")) {
                        // A required dropdown fails when nothing is stored.
                        if (control_array.get(i).isRequired() && control_array.get(i).getAnswerMap().size() == 0) {
                            scrollToIncomplete(i);
                            return false;
                        }
                        // An optional or empty dropdown passes. A required one with a stored value
                        // fails if any value is blank after trimming, for example a map of {2: "
                        // "}.
                        if (!control_array.get(i).isRequired() || control_array.get(i).getAnswerMap().size() <= 0)
                            continue;
                        for (int key : control_array.get(i).getAnswerMap().keySet()) {
                            if (!control_array.get(i).getAnswerMap().get(key).trim().equalsIgnoreCase(""))
                                continue;
                            scrollToIncomplete(i);
                            return false;
                        }
                        continue;
                    }
                    if (control_array.get(i).getType().equalsIgnoreCase("checkbox") || control_array.get(i).getType().equalsIgnoreCase("radio")) {
                        // Any blank value fails even when the control is optional. This catches an
                        // "other" option that is checked but has an empty text box.
                        for (int key : control_array.get(i).getAnswerMap().keySet()) {
                            if (!control_array.get(i).getAnswerMap().get(key).trim().equals(""))
                                continue;
                            scrollToIncomplete(i);
                            return false;
                        }
                        // A required radio or checkbox control with no entry at all also fails.
                        if (control_array.get(i).isRequired() && control_array.get(i).getAnswerMap().size() == 0) {
                            scrollToIncomplete(i);
                            return false;
                        }
                        continue;
                    }
                    if (control_array.get(i).getType().equalsIgnoreCase("slider")) {
                        // While the slider is marked not applicable, its entries are ignored;
                        // otherwise a blank entry fails.
                        for (int key : control_array.get(i).getAnswerMap().keySet()) {
                            if (control_array.get(i).isNotApplicable())
                                continue;
                            if (!control_array.get(i).getAnswerMap().get(key).trim().equals("")) continue;
                            scrollToIncomplete(i);
                            return false;
                        }
                        // A slider fails only when it is required, not marked not applicable, and
                        // has no stored value.
                        if (control_array.get(i).isNotApplicable() || !control_array.get(i).isRequired() || control_array.get(i).getAnswerMap().size() != 0)
                            continue;
                        scrollToIncomplete(i);
                        return false;
                    }
                    // Attachment, date, time and any other types reach this line and pass without
                    // a check.
                    if (!control_array.get(i).getType().equalsIgnoreCase("grid")) continue;
                    ArrayList<GridRowVO> rows = control_array.get(i).getRow();
                    // A required grid needs an answer on every row; the first row that is blank
                    // after trimming fails the whole control.
                    for (int j = 0; j < rows.size(); ++j) {
                        if (!control_array.get(i).isRequired() || !rows.get(j).getAnswer().trim().equals(""))
                            continue;
                        scrollToIncomplete(i);
                        return false;
                    }
                    continue;
                }
                // A required textbox or textarea fails when its subAns is blank after trimming,
                // for example "   ".
                if (!control_array.get(i).isRequired() || !control_array.get(i).getSubAns().trim().equals(""))
                    continue;
                scrollToIncomplete(i);
                return false;
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Registers finishBroadcastReceiver for the close-all action through Utils with priority 1.
     * Any exception is swallowed.
     */
    private void registerCloseReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.setPriority(1);
            filter.addAction("finish_all_activities_close_app");
            Utils.registerLocalReceiver(this, filter, finishBroadcastReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Landscape layout: the content becomes 70% of the display width at full height. A display
     * 1280 px wide gives (int)(1280 × 0.7) = 896 px.
     */
    public final void setContentWidth() {
        int displayWidth = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.7);
        RelativeLayout.LayoutParams paramsTest = new RelativeLayout.LayoutParams(displayWidth,
                ViewGroup.LayoutParams.MATCH_PARENT);
        content_layout.setLayoutParams(paramsTest);
    }

    /**
     * Builds {"formbuilder_response": [...]} with one object per non-section control. Each object
     * carries control_type, question (the header) and cid, plus an answer key that depends on the
     * type. An exception outside the inner catches returns the object built so far, which may lack
     * the array.
     */
    public final JSONObject putFormBuilderResponse() {
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            ArrayList<FormBuilderVO> controlList = AppSession.getInstance()
                    .getCurrentContent().getControl_list();
            for (int i = 0; i < controlList.size(); i++) {
                if (!controlList.get(i).getType().equalsIgnoreCase("section")) {
                    JSONObject json = new JSONObject();
                    json.put("control_type", controlList.get(i).getType());
                    json.put("question", controlList.get(i).getHeader());
                    json.put("cid", controlList.get(i).getCid());

                    // Text controls send their typed text under "value".
                    if (controlList.get(i).getType().equalsIgnoreCase("textbox") || controlList.get(i).getType().equalsIgnoreCase("textarea")) {
                        json.put("value", controlList.get(i).getSubAns());
                    } else if (controlList.get(i).getType().equalsIgnoreCase("dropdown")) {
                        try {
                            // A dropdown sends the value of the first key. onItemSelected clears
                            // the map before each put, so the map holds at most that one entry; if
                            // it is empty or anything throws, "" is sent.
                            if (controlList.get(i).getAnswerMap().size() > 0) {
                                json.put("value", controlList.get(i).getAnswerMap().get(controlList.get(i).getAnswerMap().keySet().toArray()[0]));
                            } else {
                                json.put("value", "");
                            }
                        } catch (Exception e) {
                            json.put("value", "");
                        }

                    } else if (controlList.get(i).getType().equalsIgnoreCase("radio")
                            || controlList.get(i).getType().equalsIgnoreCase("checkbox")) {
                        JSONArray innerArray = new JSONArray();
                        // Radio and checkbox controls send every stored value as an array under
                        // "selectedOption", in the map's key iteration order.
                        for (int key : controlList.get(i).getAnswerMap().keySet()) {
                            innerArray.put(controlList.get(i).getAnswerMap().get(key));
                        }
                        json.put("selectedOption", innerArray);
                    } else if (controlList.get(i).getType().equalsIgnoreCase("slider")) {
                        JSONArray innerArray = new JSONArray();
                        for (int key : controlList.get(i).getAnswerMap().keySet()) {
                            // A slider marked not applicable sends an empty "selectedOption" array
                            // even if a value is stored.
                            if (!controlList.get(i).isNotApplicable()) {
                                innerArray.put(controlList.get(i).getAnswerMap().get(key));
                            }
                        }
                        json.put("selectedOption", innerArray);
                    } else if (controlList.get(i).getType().equalsIgnoreCase("grid")) {
                        // A grid sends one object per row, pairing the row's value as row_header
                        // with its answer text as option_selected; an unanswered row sends "".
                        JSONArray grid_options = new JSONArray();
                        try {
                            ArrayList<GridRowVO> rows = controlList.get(i).getRow();
                            for (int j = 0; j < rows.size(); j++) {
                                JSONObject grid_json = new JSONObject();
                                grid_json.put("row_header", rows.get(j).getValue());
                                grid_json.put("option_selected", rows.get(j).getAnswer());
                                grid_options.put(grid_json);
                            }

                        } catch (Exception e) {
                            Utils.logException(e, "putFormBuilderResponse", TAG);
                        }
                        json.put("grid_options", grid_options);
                    }
                    // Controls of other types, such as date, time and attachment, are added with
                    // only the three common keys.
                    array.put(json);
                }
            }
            object.put("formbuilder_response", array);
        } catch (Exception e) {
        }
        return object;
    }

    /**
     * Schedules a tick at once and then every 1000 ms on the Timer's own thread. The first tick
     * counts one second at resume: a visit of 2.5 s ticks at 0, 1 and 2 seconds and adds 3.
     */
    public final void startElapsedTimer() {
        try {
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    incrementElapsed(FormBuilderPagesActivity.this);
                }
            }, 0, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each control's selected_index into Selected_Index_To_Show. getView uses that list to
     * preselect options on a control's first render, then removes the entries it used, so the copy
     * must be made before the adapter is set.
     */
    public final void populateList() {
        progressbar.setVisibility(View.VISIBLE);
        for (int i = 0; i < AppSession.getInstance().getCurrentContent().getControl_list().size(); i++) {
            AppSession.getInstance().getCurrentContent().getControl_list().get(i).getSelected_Index_To_Show().clear();
            for (int j = 0; j < AppSession.getInstance().getCurrentContent().getControl_list().get(i).getSelected_index().size(); j++) {
                AppSession.getInstance().getCurrentContent().getControl_list().get(i).getSelected_Index_To_Show().add(AppSession.getInstance().getCurrentContent().getControl_list().get(i).getSelected_index().get(j));
            }
        }

        progressbar.setVisibility(View.GONE);
        // The adapter wraps the session's own control list, so every change that a row listener
        // makes to a control shows up in validation and submit.
        FormAdapter sAdapter = new FormAdapter(AppSession.getInstance().getCurrentContent().getControl_list());
        listView.setAdapter(sAdapter);
    }


    /**
     * Called on every slider progress change and from getView. It clears the control's map and
     * then stores progress → option text. If the control is not applicable, a value is stored only
     * when progress is above 0. For options [Low, Mid, High] at progress 2, the map becomes {2:
     * "High"} and the label reads "High".
     */
    public void setSliderValue(final int position, int progress, SeekBar seekbar, TextView txtProgress, TextView txtStart, CheckBox chkboxNotApplicable) {
        try {
            AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().clear();
            if (!AppSession.getInstance().getCurrentContent().getControl_list().get(position).isNotApplicable()) {
                AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().put(progress, AppSession.getInstance().getCurrentContent().getControl_list().get(position).getOption_list().get(progress).get_O());
            } else {
                // Moving off 0 while not applicable unchecks the box. The box's listener then
                // clears the flag and shows the label again, before the value is stored.
                if (progress > 0) {
                    chkboxNotApplicable.setChecked(false);
                    AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().put(progress, AppSession.getInstance().getCurrentContent().getControl_list().get(position).getOption_list().get(progress).get_O());
                }
            }
            // The label always shows the option at the current progress, even when nothing is
            // stored.
            txtProgress.setText(AppSession.getInstance().getCurrentContent().getControl_list().get(position).getOption_list().get(progress).get_O());
        } catch (Exception e) {
            Utils.logException(e, "setSliderValue", TAG);

        }

    }

    /**
     * Both top-bar sections route to onClick, which tells them apart by view id.
     */
    public void setupClickListeners() {
        backSection.setOnClickListener(this);
        submitSection.setOnClickListener(this);
        backSection.setBackgroundResource(R.drawable.button_pressed);
        submitSection.setBackgroundResource(R.drawable.button_pressed);
    }

    /**
     * Stores the target text view, its Calendar and the control index before opening the dialog,
     * because the date and time listeners read these fields when a value is picked. showDialog
     * hands dialog creation to onCreateDialog with the given id.
     */
    public void showPickerDialog(TextView target, Calendar calendar, int index, int pickerId) {
        dateTimeTarget = target;
        pickerCalendar = calendar;
        pickerIndex = index;
        showDialog(pickerId);
    }

    // submitType: 101 closes the screen, 102 submits the form, 103 resets the answers
    public final void showConfirmation(String message, final int submitType) {
        try {
            // A new dialog is built on each call. The width is the display width, and the height
            // given to it is the top bar's layout height.
            messageDialogForConfirmation = new CustomDialog(this, android.R.style.Theme_Dialog);
            int width = getWindowManager().getDefaultDisplay().getWidth();
            int height = topBarSection.getLayoutParams().height;
            AppSession.getInstance().getCurrentContent().getUpNextCid();
            // A submit (102) whose content has an up-next cid other than "" or "null" gets the
            // variant with three buttons, where the third button submits and then opens that
            // content. Every other case gets a plain yes/no dialog.
            if (submitType == 102 && (!AppSession.getInstance().getCurrentContent().getUpNextCid().equalsIgnoreCase("null") && !AppSession.getInstance().getCurrentContent().getUpNextCid().equals(""))) {
                messageDialogForConfirmation.showDialogWithOptions(getResources().getString(R.string.submit), getResources().getString(R.string.cancel), message, getResources().getString(R.string.confirmation), false, width, height, true);
            } else {
                messageDialogForConfirmation.showDialog(getResources().getString(R.string.yes), getResources().getString(R.string.no), message, getResources().getString(R.string.confirmation), false, width, height);
            }
            messageDialogForConfirmation.getPrimaryButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The primary button acts on submitType: 101 finishes the activity, 102 starts
                    // a submit that stays on this content, and 103 clears all answers.
                    if (submitType == 101) {
                        closeActivity(FormBuilderPagesActivity.this);
                    } else if (submitType == 102) {
                        // The overlay goes up before the task starts, so the form is blocked
                        // during the request; onPostExecute hides it again.
                        overlaySubmitting.setVisibility(View.VISIBLE);
                        submitConfirm = false;
                        // A task cancelled with cancel(true) does not get onPostExecute, so only
                        // the newest submit's result is handled.
                        if (getSubmitTask(FormBuilderPagesActivity.this) != null)
                            getSubmitTask(FormBuilderPagesActivity.this).cancel(true);
                        submitTask = new SubmitTask(FormBuilderPagesActivity.this);
                        // The thread-pool executor lets this task run in parallel with other
                        // AsyncTasks instead of waiting in the default serial queue.
                        getSubmitTask(FormBuilderPagesActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    } else if (submitType == 103) {
                        clearAnswers(FormBuilderPagesActivity.this);
                    }
                    // The dialog closes after any primary action. For 101 this happens after
                    // finish() has been requested.
                    getMessageDialog(FormBuilderPagesActivity.this).dismiss();
                }
            });

            messageDialogForConfirmation.getSecondaryButton()
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            getMessageDialog(FormBuilderPagesActivity.this).dismiss();

                        }
                    });
            messageDialogForConfirmation.getCloseLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMessageDialog(FormBuilderPagesActivity.this).dismiss();
                }
            });
            // The third button submits in the same way but sets submitConfirm to true, so
            // onPostExecute moves on to the up-next content.
            messageDialogForConfirmation.getThirdButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    overlaySubmitting.setVisibility(View.VISIBLE);
                    submitConfirm = true;
                    if (getSubmitTask(FormBuilderPagesActivity.this) != null)
                        getSubmitTask(FormBuilderPagesActivity.this).cancel(true);
                    submitTask = new SubmitTask(FormBuilderPagesActivity.this);
                    getSubmitTask(FormBuilderPagesActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    getMessageDialog(FormBuilderPagesActivity.this).dismiss();
                }
            });

        } catch (Exception e) {
            Utils.logException(e, "showMessageForConfirmation", TAG);

        }
    }

    /**
     * Asks the adapter to tint the row at this index and scroll it into view. Nothing happens
     * before populateList has set an adapter.
     */
    public final void scrollToIncomplete(int selectedIndex) {
        try {
            if(listView.getAdapter() != null)
                ((FormAdapter)listView.getAdapter()).highlightItem(selectedIndex);
        } catch (Exception e) {
            Utils.logException(e,"takeUserToIncompleteQuestion", TAG);
        }

    }

    /**
     * pickerIndex is left unchanged; the next showPickerDialog overwrites it.
     */
    public final void clearPickerTargets() {
        dateTimeTarget = null;
        pickerCalendar = null;
    }

    /**
     * Writes month-day-year with no zero padding and a trailing space. Calendar months start at 0,
     * so 1 is added: month index 11 with day 3 shows as "12-3-" followed by the year.
     */
    public final void updateDateText(TextView target, Calendar calendar) {
        try {
            target.setText(calendar.get(Calendar.MONTH) + 1 + "-"
                    + calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.YEAR) + " ");
            // The shown text becomes the subAns of the control at pickerIndex, so a rebuilt row
            // shows the same text again.
            AppSession.getInstance().getCurrentContent().getControl_list().get(pickerIndex).setSubAns(target.getText().toString());
        } catch (Exception e) {
        }
    }

    /**
     * Writes "H:M" followed by two spaces, with no zero padding, reading Calendar.HOUR_OF_DAY;
     * 14:05 shows as "14:5  ". The text also becomes the subAns of the control at
     * pickerIndex.
     */
    public final void updateTimeText(TextView target, Calendar calendar) {
        try {

            target.setText(calendar.get(Calendar.HOUR_OF_DAY) + ":"
                    + calendar.get(Calendar.MINUTE) + " " + " ");
            AppSession.getInstance().getCurrentContent().getControl_list().get(pickerIndex).setSubAns(target.getText().toString());
        } catch (Exception e) {
        }
    }

    /**
     * Must run after setContentView and after applicationVo is set, since it reads views and the
     * header colour. It loads typefaces, finds views, sizes the content for the current
     * orientation, colours the header, builds the list and attaches touch handling.
     */
    public void init() {
        ImageLoader imageLoader = new ImageLoader(this);
        fontClanPro = Typeface.createFromAsset(getAssets(),
                "Montserrat_Light.ttf");
        fontGothamProSB = Typeface.createFromAsset(getAssets(),
                "Montserrat_SemiBold.ttf");
        Typeface fontGothamProReg = Typeface.createFromAsset(getAssets(),
                "Montserrat_Regular.ttf");
        fontHelveticaLt = Typeface.createFromAsset(getAssets(),
                "Montserrat_Light.ttf");

        backSection = (RelativeLayout) findViewById(R.id.backSection);
        RelativeLayout m_fullScreenOuterLay = (RelativeLayout) findViewById(R.id.m_fullScreen_outer_lay);


        topBarSection = (RelativeLayout) findViewById(R.id.topBarSection);
        topBar = (RelativeLayout) findViewById(R.id.topBar);
        llBottomBarContainer = (LinearLayout) findViewById(R.id.bottomBarButtonContainer);
        submitSection = (RelativeLayout) findViewById(R.id.submitSection);
        quizViewpagerSection = (RelativeLayout) findViewById(R.id.quizViewpagerSection);
        rlQuizView = (RelativeLayout) findViewById(R.id.rl_quiz_view);
        content_layout = (RelativeLayout) findViewById(R.id.content_layout);
        categoryname = (TextView) findViewById(R.id.categoryname);
        txtSubmittingYourAns = (TextView) findViewById(R.id.txtSubmittingYourAns);
        txtSubmitting = (TextView) findViewById(R.id.txtSubmitting);

        listView = (ListView) findViewById(R.id.listView);
        topbarlogo = (ImageThumbLayout) findViewById(R.id.topbarlogo);
        moreOptions = (ImageView) findViewById(R.id.moreOptions);
        back = (ImageView) findViewById(R.id.back);
        progressbar = (GifImageView) findViewById(R.id.progressbar);

        overlaySubmitting = (RelativeLayout) findViewById(R.id.overlaySubmitting);

        moreOptions.setVisibility(View.GONE);
        categoryname.setTypeface(fontClanPro);
        txtSubmitting.setTypeface(fontClanPro);
        txtSubmittingYourAns.setTypeface(fontClanPro);
        AppSession.getInstance().getCurrentContent().getControl_list();

        categoryname.setText(Utils.decodeUnicodeEscapes(AppSession.getInstance().getCurrentContent().getTitle()));

        // The height comes from the layout params rather than a measurement, so it is known before
        // the first layout pass. The back section is made as wide as the bar is tall, which makes
        // it square.
        topBarHeight = topBarSection.getLayoutParams().height;
        backSection.getLayoutParams().width = topBarHeight;

        // Landscape narrows the content to 70% of the display through setContentWidth; portrait
        // fills the screen. onConfigurationChanged repeats this choice.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentWidth();
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams paramsTest = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            content_layout.setLayoutParams(paramsTest);
        }

        // The header is coloured only when headerColor is neither null, "" nor "null". Dark mode
        // uses a fixed dark grey on the bar, window and list; otherwise the value is treated as a
        // hex colour and "#" is put in front of it.
        if (applicationVo.getHeaderColor() != null && !applicationVo.getHeaderColor().equals("") && !applicationVo.getHeaderColor().equalsIgnoreCase("null")) {
            if (Utils.isDarkMode(this)) {
                topBar.setBackgroundColor(Color.parseColor("#1D1D1D"));
                getWindow().getDecorView().setBackgroundColor(Color.parseColor("#1D1D1D"));
                listView.setBackgroundColor(Color.parseColor("#1D1D1D"));
            } else {
                topBar.setBackgroundColor(Color.parseColor("#" + applicationVo.getHeaderColor()));
            }
        }

        // Either a DARK header style or dark mode switches to the white close icon and white title
        // text, for contrast on a dark bar.
        if (applicationVo.getHeaderStyle().equalsIgnoreCase("DARK")
                || Utils.isDarkMode(this)) {
            back.setImageResource(R.drawable.close_white);
            categoryname.setTextColor(getResources().getColor(R.color.white));
        }

        // This layout also holds quiz views; only the list is used here, so the others are hidden.
        quizViewpagerSection.setVisibility(View.GONE);
        rlQuizView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);


        // The list height is set to the full display height, the same value used for the layout.
        listView.getLayoutParams().height = getWindowManager().getDefaultDisplay().getHeight();

        // populateList needs listView and progressbar, so it must follow the findViewById calls
        // above.
        populateList();
        imageLoader.load(topbarlogo, Utils.getFileNameFromUrl(AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarIcon()), AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarIcon(), 0, 0, 0, 296, false, R.drawable.topbar_logo, false);
        llBottomBarContainer.setVisibility(View.GONE);
        // Shows or hides the top bar as the list is dragged; see ScrollTouchListener.
        scrollTouchListener = new ScrollTouchListener(this);
        listView.setOnTouchListener(scrollTouchListener);

        // Returning true consumes every touch on the overlay, so nothing beneath it reacts while a
        // submit runs.
        overlaySubmitting.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }


    @Override
    public void onBackPressed() {
        showConfirmation(getResources().getString(R.string.exit_quiz), 101);
    }

    @Override
    public void onClick(View view) {
        // Submit validates before confirming. On failure, validateForm has already highlighted and
        // scrolled to the first incomplete control, and a notification tells the user all fields
        // are needed.
        int id = view.getId();
        if (id == R.id.backSection) {
            showConfirmation(getResources().getString(R.string.exit_quiz), 101);
        } else if (id == R.id.submitSection) {
            if (validateForm()) {
                showConfirmation(getResources().getString(R.string.submit_form_confirmation), 102);
            } else {
                NotificationHelper.handleNotification(this, getResources().getString(R.string.systemmessage), getResources().getString(R.string.all_fields_are_mandatory), 11, 0, false, "");
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Redrawing the rows makes getView recompute the row width for the new orientation; the
        // content layout is then resized with the same rule init uses.
        super.onConfigurationChanged(newConfig);
        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentWidth();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            content_layout.setLayoutParams(params);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before init looks up views, and applicationVo must
        // be read before init uses its header colour and style.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quiz_survey_screen);
        ActivityHelper.init(this);
        finishBroadcastReceiver = new FinishReceiver();
        applicationVo = AppSession.getInstance().getMetaVO().getApplicationVO();
        app.notification.ActivityHelper.setupActivity(this);
        // Devices whose resources do not mark them as tablets are locked to portrait.
        if (!(getResources().getBoolean(R.bool.isTablet))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Click listeners are attached after init, because init is where backSection and
        // submitSection are looked up.
        init();
        setupClickListeners();
    }

    // 104 opens the date picker, 105 the time picker
    @Override
    public Dialog onCreateDialog(int id) {
        switch (id) {
            case 104:
                // If showPickerDialog stored the row's calendar, the dialog opens at its value;
                // otherwise it opens at the current date or time. Activity-managed dialogs are
                // created once per id, so later calls reuse the dialog built the first time.
                if (pickerCalendar != null) {
                    return new DatePickerDialog(this, m_dateListener,
                            pickerCalendar.get(Calendar.YEAR),
                            pickerCalendar.get(Calendar.MONTH),
                            pickerCalendar.get(Calendar.DAY_OF_MONTH));
                }
                Calendar calendar = Calendar.getInstance();
                return new DatePickerDialog(this, m_dateListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
            case 105:
                if (pickerCalendar != null) {
                    // The final true opens the time dialog in 24-hour mode, which matches the
                    // HOUR_OF_DAY field that m_timeListener writes.
                    return new TimePickerDialog(this, m_timeListener,
                            pickerCalendar.get(Calendar.HOUR_OF_DAY),
                            pickerCalendar.get(Calendar.MINUTE), true);
                }
                Calendar cal = Calendar.getInstance();
                return new TimePickerDialog(this, m_timeListener,
                        cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
        }
        // Any other id gets no dialog.
        return null;
    }

    @Override
    public void onDestroy() {
        // Answers are cleared and saved before the receiver is unregistered, so the next visit to
        // this content starts empty.
        clearAnswerList();
        Utils.unregisterLocalReceiver(this, finishBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stops counting but keeps elapsedTime. The next onResume starts a new timer that keeps
        // adding to the same count, until onStop stores it.
        if (timer != null) {
            timer.cancel();
        }
        Utils.reportTimeSpentOnScreenSleep(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        // A new timer starts on every resume; onPause cancels the previous one.
        startElapsedTimer();
        Utils.refreshAppState();
        sharedPreferences = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE);
        Utils.onAppResumed(this, sharedPreferences);
        // Registration happens on every resume, and the receiver is unregistered only in
        // onDestroy.
        registerCloseReceiver();
        super.onResume();
    }

    @Override
    public void onStop() {
        try {
            // Only when a timer exists are the seconds added to the watched time and saved, then
            // the count is reset. For example, 42 s on screen plus 100 s stored gives 142 s and
            // elapsedTime returns to 0.
            if (timer != null) {
                update();
                timer.cancel();
                elapsedTime = 0;
            }
        } catch (Exception e) {
            Utils.logException(e, "onStop", TAG);
        }
        super.onStop();
    }

    /**
     * Adds elapsedTime to the content's watched time and saves the whole content under its cid.
     * Callers reset elapsedTime afterwards so the same seconds are not added again.
     */
    public final void update() {

        AppSession.getInstance().getCurrentContent().setSlideWatchedTime((AppSession.getInstance().getCurrentContent().getSlideWatchedTime() + elapsedTime));
        AppDatabase.getInstance().saveContent(AppSession.getInstance().getCurrentContent().getCid(), AppSession.getInstance().getCurrentContent());
        // Content that also has a row in the "saveToDownloads" table gets that copy updated too.
        if (AppDatabase.getInstance().existsInTable(AppSession.getInstance().getCurrentContent().getCid(), "saveToDownloads", "_cid")) {
            AppDatabase.getInstance().updateDownloadedContent(AppSession.getInstance().getCurrentContent().getCid(), AppSession.getInstance().getCurrentContent());
        }
    }

    // List adapter that renders one form control per row
    public class FormAdapter extends BaseAdapter {
        /**
         * This is the session's own control list, not a copy, so counts and items follow it
         * directly.
         */
        public ArrayList<FormBuilderVO> surveyList;
        public int itemwidth;
        public final LayoutInflater mInflater;
        /**
         * Set to -1 when no row is highlighted. highlightItem sets it to the index of an
         * incomplete control, and getView tints that row's top section.
         */
        public int selectedPosition = -1;
        /**
         * Recomputed in every getView from the top bar's layout height; used only to pad the first
         * row.
         */
        public int topPadding;

        /**
         * Takes the control list and gets a layout inflater from the system service. The other
         * locals built here are not kept.
         */
        public FormAdapter(ArrayList<FormBuilderVO> surveyList) {
            this.surveyList = surveyList;
            ImageLoader imageLoader = new ImageLoader(FormBuilderPagesActivity.this);
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int width = getWindowManager().getDefaultDisplay().getWidth();
        }

        /**
         * Redraws the rows first so the tint is applied, then places the row 60 dp below the top
         * of the list. Any exception is swallowed.
         */
        public void highlightItem(int index) {
            try {
                selectedPosition = index;
                notifyDataSetChanged();
                getListView(FormBuilderPagesActivity.this).setSmoothScrollbarEnabled(true);
                getListView(FormBuilderPagesActivity.this).setSelectionFromTop(index, Utils.dpToPx(FormBuilderPagesActivity.this, 60));
            } catch (Exception e) {
            }
        }

        @Override
        public int getCount() {
            return surveyList.size();
        }

        @Override
        public Object getItem(int position) {
            return surveyList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is ignored. Each row is
            // therefore built again from the control list with fresh listeners, which is why
            // answers live on the controls rather than in views. If inflating fails, the old
            // convertView is returned.
            View row;
            try {
                row = mInflater.inflate(R.layout.formbuilder_page, parent,
                        false);
            } catch (Exception e) {
                return convertView;
            }
            try {
                int height = getWindowManager().getDefaultDisplay().getHeight();
                // Tablets in landscape get rows at 70% of the display width, matching
                // setContentWidth; all other cases use the full width.
                if (getResources().getBoolean(R.bool.isTablet)) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        itemwidth = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.7);
                    } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        itemwidth = getWindowManager().getDefaultDisplay()
                                .getWidth();
                    }
                } else {
                    itemwidth = getWindowManager().getDefaultDisplay()
                            .getWidth();
                }
                // The first row is padded by the top bar height so it starts below the bar that
                // sits over the list.
                topPadding = getTopBarSection(FormBuilderPagesActivity.this).getLayoutParams().height;

                // The control type chooses which branch fills the shared row layout; a type with
                // no branch hides the row.
                String control_type = AppSession.getInstance().getCurrentContent().getControl_list().get(position).getType();
                TextView title = (TextView) row.findViewById(R.id.title);
                RadioGroup rgMain = (RadioGroup) row.findViewById(R.id.radiogroup);
                LinearLayout llContainer = (LinearLayout) row.findViewById(R.id.listView);
                RelativeLayout seekbarSection = (RelativeLayout) row.findViewById(R.id.seekbarSection);
                RelativeLayout m_activityRoot = (RelativeLayout) row.findViewById(R.id.main_activity_root);
                RelativeLayout topSection = (RelativeLayout) row.findViewById(R.id.topSection);
                LinearLayout ll_Submit = (LinearLayout) row.findViewById(R.id.submitSection);
                RelativeLayout m_cardFace = (RelativeLayout) row.findViewById(R.id.main_activity_card_face_withBorder);
                View seperator = row.findViewById(R.id.seperator);
                TextView helpText = (TextView) row.findViewById(R.id.helpText);
                EditText editText = (EditText) row.findViewById(R.id.includeOtherRadioButtonTextBox);
                EditText includeOtherCheckBoxTextBox = (EditText) row.findViewById(R.id.includeOtherCheckBoxTextBox);
                // The row's submit and reset buttons are stored in the activity fields; listeners
                // are attached near the end of getView.
                btnSubmit = (Button) row.findViewById(R.id.btnSubmit);
                btnReset = (Button) row.findViewById(R.id.btnReset);

                m_activityRoot.getLayoutParams().width = itemwidth;
                if (Utils.isDarkMode(FormBuilderPagesActivity.this)) {
                    m_activityRoot.setBackgroundColor(Color.parseColor("#252626"));
                    m_cardFace.setBackgroundColor(Color.parseColor("#252626"));
                    getWindow().getDecorView().setBackgroundColor(Color.parseColor("#1D1D1D"));
                }
                // Only the first row gets the extra top padding in light mode; dark mode uses no
                // padding. A form with one control shows the submit bar here, because its first
                // row is also its last.
                if (position == 0) {
                    if (Utils.isDarkMode(FormBuilderPagesActivity.this)) {
                        topPadding = 0;
                    }
                    if (Utils.isDarkMode(FormBuilderPagesActivity.this)) {
                        row.setPadding(0, 0, 0, 0);
                    } else {
                        row.setPadding(Utils.dpToPx(FormBuilderPagesActivity.this, 10), topPadding + Utils.dpToPx(FormBuilderPagesActivity.this, 10), Utils.dpToPx(FormBuilderPagesActivity.this, 10), 0);
                    }
                    if (surveyList.size() == 1) {
                        if (getHeaderHeight(FormBuilderPagesActivity.this) > 0) {
                            ll_Submit.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (position == surveyList.size() - 1) {
                    // The last row gets 60 dp of bottom padding and shows the submit bar, but only
                    // when the header height is above zero.
                    row.setPadding(Utils.dpToPx(FormBuilderPagesActivity.this, 10), 0, Utils.dpToPx(FormBuilderPagesActivity.this, 10), Utils.dpToPx(FormBuilderPagesActivity.this, 60));
                    if (getHeaderHeight(FormBuilderPagesActivity.this) > 0) {
                        ll_Submit.setVisibility(View.VISIBLE);
                    }
                }

                title.setTypeface(getSemiBoldTypeface(FormBuilderPagesActivity.this));
                helpText.setTypeface(getLightTypeface(FormBuilderPagesActivity.this));

                String question = AppSession.getInstance()
                        .getCurrentContent().getControl_list().get(position)
                        .getHeader();
                // An empty header leaves the title as the layout sets it.
                if (!question.equals("")) {
                    question = Utils.decodeUnicodeEscapes(question);
                    // A required non-section control gets a red "*" appended. The span covers just
                    // that one character: "Age" becomes "Age*" with the span from 3 to 4.
                    if (AppSession.getInstance().getCurrentContent().getControl_list().get(position).isRequired() && !control_type.equalsIgnoreCase("section")) {
                        SpannableString ss2 = new SpannableString(question + "*");
                        ss2.setSpan(new ForegroundColorSpan(Color.RED), question.length(), question.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        title.setText(ss2);
                    } else {
                        title.setText(question);
                    }
                }
                String helpTextString = AppSession.getInstance()
                        .getCurrentContent().getControl_list().get(position)
                        .getHelp_text();
                // Help text is shown, in grey, only when present.
                if (!helpTextString.equals("")) {
                    helpText.setText(Utils.decodeUnicodeEscapes(helpTextString));
                    helpText.setTextColor(Color.parseColor("#787878"));
                    helpText.setVisibility(View.VISIBLE);
                }

                // A radio control adds one RadioButton per option to rgMain, with a 1 dp grey
                // separator before each option after the first.
                if (control_type.equalsIgnoreCase("radio")) {
                    llContainer.setVisibility(View.GONE);
                    int size = AppSession.getInstance().getCurrentContent()
                            .getControl_list().get(position)
                            .getOption_list().size();
                    for (int i = 0; i < size; i++) {
                        if (i > 0) {
                            View v = new View(FormBuilderPagesActivity.this);
                            RadioGroup.LayoutParams viewParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(
                                    FormBuilderPagesActivity.this, 1));
                            v.setLayoutParams(viewParams);
                            v.setBackgroundColor(Color.parseColor("#DEDEDE"));
                            rgMain.addView(v);
                        }
                        final OptionsVO optionsVO = AppSession
                                .getInstance().getCurrentContent()
                                .getControl_list().get(position)
                                .getOption_list().get(i);
                        final RadioButton rdbtn = new RadioButton(FormBuilderPagesActivity.this);
                        String optionQuestion = optionsVO.get_O();
                        optionQuestion = Utils.decodeUnicodeEscapes(optionQuestion);
                        rdbtn.setTypeface(fontHelveticaLt);
                        rdbtn.setTextColor(Color.BLACK);
                        rdbtn.setTextSize(18);
                        rdbtn.setText(optionQuestion);
                        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(Utils.dpToPx(FormBuilderPagesActivity.this, 8), 0, 0, 0);
                        rdbtn.setLayoutParams(layoutParams);
                        rdbtn.setButtonDrawable(R.drawable.radio_button_selector_quiz);
                        // This watcher is added to the shared "other" text box once for each
                        // option, so n options add n watchers. Each run clears the map and stores
                        // the text under its own option's index, and they run in the order added,
                        // so the map ends holding the last option's index with the typed text.
                        editText.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().clear();
                                AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().put(optionsVO.getIndex(), s.toString());
                                // The negative offset scrolls the row so its lower part stays in
                                // view. For a group 400 px tall and 50 dp = 150 px, the row top
                                // goes 250 px above the list top.
                                getListView(FormBuilderPagesActivity.this).setSelectionFromTop(position, -(rgMain.getHeight() - Utils.dpToPx(FormBuilderPagesActivity.this, 50)));
                            }
                        });

                        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    getListView(FormBuilderPagesActivity.this).setSelectionFromTop(position, -(rgMain.getHeight() - Utils.dpToPx(FormBuilderPagesActivity.this, 50)));
                                }
                            }
                        });
                        // Copies the loop index into a final local so the listener below can use
                        // it.
                        final int optionPosition = i;
                        rdbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                                         boolean isChecked) {
                                // Checking a button clears the map first, so only one choice is
                                // stored. The last option on an include_other control shows the
                                // text box and stores its current text; any other option stores
                                // its label.
                                if (isChecked) {
                                    AppSession
                                            .getInstance().getCurrentContent()
                                            .getControl_list().get(position)
                                            .getAnswerMap().clear();
                                    if (optionPosition == size - 1 && AppSession.getInstance().getCurrentContent().getControl_list().get(position).isInclude_other()) {
                                        editText.setVisibility(View.VISIBLE);
                                        AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().put(optionsVO.getIndex(), editText.getText().toString());
                                    } else {
                                        AppSession
                                                .getInstance().getCurrentContent()
                                                .getControl_list().get(position)
                                                .getAnswerMap().put(optionsVO.getIndex(), buttonView.getText().toString());
                                    }
                                } else {
                                    // Unchecking only hides the "other" box. The map is replaced
                                    // by the handler of the button that became checked.
                                    if (optionPosition == size - 1 && AppSession.getInstance().getCurrentContent().getControl_list().get(position).isInclude_other()) {
                                        editText.setVisibility(View.GONE);
                                    }

                                }
                            }
                        });

                        rgMain.addView(rdbtn);


                        // On rebuild, restores a saved "other" text when the map has an entry
                        // keyed by the last loop index. This setText also runs the watchers above,
                        // which store the same text again.
                        if (i == size - 1 && AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().containsKey(i) && AppSession.getInstance().getCurrentContent().getControl_list().get(position).isInclude_other()) {
                            String otherValue = AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().get(i);
                            editText.setText(otherValue);
                        }

                        // The preselection from populateList applies once. When its first entry
                        // equals this option's index, the button is checked and the list is
                        // cleared, so later rebuilds rely on the answer map.
                        if (AppSession.getInstance().getCurrentContent().getControl_list().get(position).getSelected_Index_To_Show().size() > 0) {

                            if (AppSession.getInstance().getCurrentContent().getControl_list().get(position).getSelected_Index_To_Show().get(0) >= 0) {

                                if (AppSession.getInstance().getCurrentContent().getControl_list().get(position).getSelected_Index_To_Show().get(0) == optionsVO.getIndex()) {
                                    // Checking through the group fires the listener attached
                                    // above, so the preselected option is written to the answer
                                    // map.
                                    rgMain.check(rdbtn.getId());
                                    AppSession.getInstance().getCurrentContent().getControl_list().get(position).getSelected_Index_To_Show().clear();
                                }
                            }
                        }
                        // A stored answer checks its button again on every rebuild; this is how
                        // selections survive scrolling.
                        if (AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().containsKey(optionsVO.getIndex())) {
                            rgMain.check(rdbtn.getId());
                        }
                    }

                } else if (control_type.equalsIgnoreCase("checkbox")) {
                    // A checkbox control puts one CheckBox per option in llContainer, with
                    // separators that are darker in dark mode.
                    rgMain.setVisibility(View.GONE);

                    AppSession.getInstance().getCurrentContent().getControl_list().get(position).getOption_list().clone();

                    int size = AppSession.getInstance().getCurrentContent().getControl_list().get(position).getOption_list().size();

                    for (int i = 0; i < size; i++) {
                        if (i > 0) {
                            View v = new View(FormBuilderPagesActivity.this);
                            RadioGroup.LayoutParams viewParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(FormBuilderPagesActivity.this, 1));
                            v.setLayoutParams(viewParams);
                            if (Utils.isDarkMode(FormBuilderPagesActivity.this)) {
                                v.setBackgroundColor(Color.parseColor("#494949"));
                            } else {
                                v.setBackgroundColor(Color.parseColor("#DEDEDE"));
                            }
                            llContainer.addView(v);
                        }

                        final OptionsVO optionsVO = AppSession.getInstance().getCurrentContent().getControl_list().get(position).getOption_list().get(i);
                        final CheckBox checkBox = new CheckBox(FormBuilderPagesActivity.this);
                        String optionQuestion = optionsVO.get_O();
                        optionQuestion = Utils.decodeUnicodeEscapes(optionQuestion);
                        checkBox.setTextSize(18);
                        checkBox.setTypeface(fontHelveticaLt);
                        checkBox.setTextColor(Color.BLACK);
                        checkBox.setText(optionQuestion);
                        checkBox.setBackgroundColor(Color.WHITE);
                        checkBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        checkBox.setPadding(Utils.dpToPx(FormBuilderPagesActivity.this, 46), 0, 0, 0);
                        checkBox.setButtonDrawable(R.drawable.checkbox_selector_quiz);

                        // A preselected option is added to the map with its label if it is
                        // missing. Only its entry is then removed from Selected_Index_To_Show, so
                        // each preselection applies once while the others stay for their own
                        // options.
                        if (AppSession.getInstance().getCurrentContent().getControl_list().get(position).getSelected_Index_To_Show().contains(optionsVO.getIndex())) {
                            if (!AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().containsKey(optionsVO.getIndex()))
                                AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().put(optionsVO.getIndex(), optionQuestion);

                            for (int k = 0; k < AppSession.getInstance().getCurrentContent().getControl_list().get(position).getSelected_Index_To_Show().size(); k++) {
                                if (AppSession.getInstance().getCurrentContent().getControl_list().get(position).getSelected_Index_To_Show().get(k) == optionsVO.getIndex()) {
                                    AppSession.getInstance().getCurrentContent().getControl_list().get(position).getSelected_Index_To_Show().remove(k);
                                    break;
                                }
                            }
                        }

                        // The checked state is set before the listener is attached, so restoring a
                        // row writes nothing to the map.
                        checkBox.setChecked(AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().containsKey(optionsVO.getIndex()));
                        llContainer.addView(checkBox);

                        final int finalI = i;
                        // Added once per option, like the radio watcher. It acts only while the
                        // box has focus, so setText calls from code do not write, and only the
                        // watcher built for the last include_other option stores text. Every copy
                        // still scrolls the row.
                        includeOtherCheckBoxTextBox.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                if (includeOtherCheckBoxTextBox.hasFocus()) {
                                    if (finalI == size - 1 && AppSession.getInstance().getCurrentContent().getControl_list().get(position).isInclude_other()) {
                                        AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().remove(optionsVO.getIndex());
                                        AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().put(optionsVO.getIndex(), s.toString());
                                    }

                                    getListView(FormBuilderPagesActivity.this).setSelectionFromTop(position, -(llContainer.getHeight() - Utils.dpToPx(FormBuilderPagesActivity.this, 50)));
                                }
                            }
                        });
                        includeOtherCheckBoxTextBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    getListView(FormBuilderPagesActivity.this).setSelectionFromTop(position, -(llContainer.getHeight() - Utils.dpToPx(FormBuilderPagesActivity.this, 50)));
                                }
                            }
                        });
                        final int finalI1 = i;
                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Checking the last include_other option stores the box's current
                                // text under that option's index and shows the box with the stored
                                // text. The general put below then finds the key present, so the
                                // label is not stored over the text.
                                if (isChecked) {
                                    if (finalI1 == size - 1 && AppSession.getInstance().getCurrentContent().getControl_list().get(position).isInclude_other()) {

                                        if (!AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().containsKey(optionsVO.getIndex())) {
                                            AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().put(optionsVO.getIndex(), includeOtherCheckBoxTextBox.getText().toString());
                                        } else {
                                            AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().remove(optionsVO.getIndex());
                                            AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().put(optionsVO.getIndex(), includeOtherCheckBoxTextBox.getText().toString());
                                        }

                                        includeOtherCheckBoxTextBox.setVisibility(View.VISIBLE);
                                        includeOtherCheckBoxTextBox.setText(AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().get(optionsVO.getIndex()));
                                    }

                                    // Any other option stores its label only if its key is
                                    // missing, so checking an option twice keeps one entry.
                                    if (!AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().containsKey(optionsVO.getIndex()))
                                        AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().put(optionsVO.getIndex(), buttonView.getText().toString());
                                } else {
                                    // Unchecking removes the option's entry and hides the "other"
                                    // box when that option is unchecked.
                                    if (AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().containsKey(optionsVO.getIndex())) {
                                        AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().remove(optionsVO.getIndex());

                                        if (finalI1 == size - 1 && AppSession.getInstance().getCurrentContent().getControl_list().get(position).isInclude_other()) {
                                            includeOtherCheckBoxTextBox.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                        });
                        // On rebuild, a saved "other" entry keyed by the last loop index restores
                        // the box text and shows the box.
                        if (i == size - 1 && AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().containsKey(i) && AppSession.getInstance().getCurrentContent().getControl_list().get(position).isInclude_other()) {
                            String otherValue = AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().get(i);
                            includeOtherCheckBoxTextBox.setText(otherValue);
                            includeOtherCheckBoxTextBox.setVisibility(View.VISIBLE);
                        }
                    }

                } else if (control_type.equalsIgnoreCase("dropdown")) {
                    // A dropdown fills a Spinner with the option texts in list order, so spinner
                    // position i shows option i.
                    llContainer.setVisibility(View.GONE);
                    rgMain.setVisibility(View.GONE);
                    Spinner spinner = (Spinner) row.findViewById(R.id.spinner);
                    spinner.setVisibility(View.VISIBLE);

                    ArrayAdapter<String> spinnerAdapter;

                    String[] spinnerArray = new String[AppSession.getInstance().getCurrentContent().getControl_list().get(position).getOption_list().size()];

                    for (int i = 0; i < AppSession.getInstance().getCurrentContent().getControl_list().get(position).getOption_list().size(); i++) {
                        spinnerArray[i] = AppSession.getInstance().getCurrentContent().getControl_list().get(position).getOption_list().get(i).get_O();
                    }

                    spinnerAdapter = new ArrayAdapter<String>(FormBuilderPagesActivity.this, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
                    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(spinnerAdapter);
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int positionSelected, long id) {
                            try {
                                final OptionsVO optionsVO = AppSession.getInstance().getCurrentContent().getControl_list().get(position).getOption_list().get(positionSelected);
                                // A selection is written only when its index is not already
                                // stored. The map is cleared first, so it keeps exactly one entry.
                                if (!AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().containsKey(optionsVO.getIndex())) {
                                    AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().clear();
                                    AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().put(optionsVO.getIndex(), optionsVO.get_O());
                                }

                            } catch (Exception e) {

                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    // If the map does not hold exactly one entry, the one-time preselection is
                    // used and then cleared. Otherwise the stored key is used as the spinner
                    // position.
                    if (!(AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().size() == 1)) {

                        if (AppSession.getInstance().getCurrentContent().getControl_list().get(position).getSelected_Index_To_Show().size() > 0) {
                            if (AppSession.getInstance().getCurrentContent().getControl_list().get(position).getSelected_Index_To_Show().get(0) >= 0) {
                                spinner.setSelection(AppSession.getInstance().getCurrentContent().getControl_list().get(position).getSelected_Index_To_Show().get(0));
                                AppSession.getInstance().getCurrentContent().getControl_list().get(position).getSelected_Index_To_Show().clear();
                            }
                        }

                    } else {
                        try {
                            int selectedIndex = 0;
                            for (int key : AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().keySet()) {
                                selectedIndex = key;
                            }
                            spinner.setSelection(selectedIndex);
                        } catch (Exception e) {
                            Utils.logException(e, "getView", TAG);
                        }

                    }
                } else if (control_type.equalsIgnoreCase("attachment")) {
                    llContainer.setVisibility(View.GONE);
                    rgMain.setVisibility(View.GONE);
                    // Attachment rows show an upload button that opens an image picker with
                    // request code 1999.
                    final Button upload = (Button) row.findViewById(R.id.upload);
                    upload.setVisibility(View.VISIBLE);
                    upload.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setType("image/*");
                            startActivityForResult(intent, 1999);
                        }

                    });
                } else if (control_type.equalsIgnoreCase("textbox")
                        || control_type.equalsIgnoreCase("textarea")) {
                    rgMain.setVisibility(View.GONE);

                    // Text controls build a new EditText on each render. The hint is the control's
                    // placeholder in italics, or the default prompt when the placeholder is "" or
                    // "null", and the text is restored from subAns.
                    final EditText editTextBox = new EditText(FormBuilderPagesActivity.this);
                    editTextBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    if (AppSession.getInstance().getCurrentContent().getControl_list().get(position).getPlace_holder().equals("") ||
                            AppSession.getInstance().getCurrentContent().getControl_list().get(position).getPlace_holder().equalsIgnoreCase("null"))
                        editTextBox.setHint(Html.fromHtml("<small> "+getResources().getString(R.string.type_your_response)+"</small>"));
                    else
                        editTextBox.setHint(Html.fromHtml("<small><i>" + AppSession.getInstance().getCurrentContent().getControl_list().get(position).getPlace_holder() + "</i></small>"));
                    editTextBox.setHintTextColor(getResources().getColor(R.color.light_gray_vertical));
                    editTextBox.setText(AppSession.getInstance().getCurrentContent().getControl_list().get(position).getSubAns());

                    if (Utils.isDarkMode(FormBuilderPagesActivity.this)) {
                        editTextBox.setBackgroundColor(Color.parseColor("#252626"));
                    } else {
                        editTextBox.setBackgroundColor(Color.WHITE);
                    }
                    // A textarea allows several lines with at least three shown; a textbox is kept
                    // to one line.
                    if (control_type.equalsIgnoreCase("textarea")) {
                        editTextBox.setSingleLine(false);
                        editTextBox.setMinLines(3);
                        editTextBox.setGravity(10);
                    } else {
                        editTextBox.setSingleLine(true);
                    }
                    Utils.dpToPx(FormBuilderPagesActivity.this, 5);
                    int textPadding = Utils.dpToPx(FormBuilderPagesActivity.this, 10);
                    editTextBox.setPadding(textPadding, textPadding, textPadding, textPadding);
                    editTextBox.setTypeface(fontHelveticaLt);
                    // Every edit is copied to subAns at once, so validation and submit see the
                    // text without waiting for focus to leave.
                    editTextBox.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            AppSession.getInstance().getCurrentContent().getControl_list().get(position).setSubAns(s.toString());
                        }
                    });
                    editTextBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                // Focus scrolls the row to 60 dp below the list top, the same
                                // offset highlightItem uses.
                                getListView(FormBuilderPagesActivity.this).setSelectionFromTop(position, Utils.dpToPx(FormBuilderPagesActivity.this, 60));
                            }
                        }
                    });
                    llContainer.addView(editTextBox);
                } else if (control_type.equalsIgnoreCase("grid")) {
                    // Each grid row gets its own inflated layout, labelled with the row's value,
                    // holding one radio button per shared column option. Separators go between
                    // rows and between options.
                    llContainer.setVisibility(View.VISIBLE);
                    rgMain.setVisibility(View.GONE);

                    ArrayList<GridRowVO> rowArray = AppSession.getInstance().getCurrentContent().getControl_list().get(position).getRow();

                    for (int k = 0; k < rowArray.size(); k++) {

                        if (k > 0) {
                            View gridView = new View(FormBuilderPagesActivity.this);
                            RadioGroup.LayoutParams viewParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(FormBuilderPagesActivity.this, 1));
                            gridView.setLayoutParams(viewParams);

                            if (Utils.isDarkMode(FormBuilderPagesActivity.this)) {
                                gridView.setBackgroundColor(Color.parseColor("#494949"));
                            } else {
                                gridView.setBackgroundColor(Color.parseColor("#DEDEDE"));
                            }
                            llContainer.addView(gridView);
                        }

                        View vg = mInflater.inflate(R.layout.form_builder_gridlayout, null);

                        final TextView gridQuestion = (TextView) vg.findViewById(R.id.gridQuestion);
                        final RadioGroup rgGridColumns = (RadioGroup) vg.findViewById(R.id.gridColumnRadiogroup);

                        final GridRowVO gridRowVO = rowArray.get(k);
                        gridQuestion.setText(gridRowVO.getValue());
                        gridQuestion.setTypeface(getSemiBoldTypeface(FormBuilderPagesActivity.this));

                        ArrayList<OptionsVO> optionsArray = AppSession.getInstance().getCurrentContent().getControl_list().get(position).getOption_list();

                        for (int i = 0; i < optionsArray.size(); i++) {

                            if (i > 0) {

                                View v = new View(FormBuilderPagesActivity.this);
                                RadioGroup.LayoutParams viewParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(FormBuilderPagesActivity.this, 1));
                                v.setLayoutParams(viewParams);
                                v.setBackgroundColor(Color.parseColor("#DEDEDE"));
                                rgGridColumns.addView(v);
                            }

                            final OptionsVO gridOptionsVO = optionsArray.get(i);
                            RadioButton rdbtnGridColumn = new RadioButton(FormBuilderPagesActivity.this);
                            rdbtnGridColumn.setTypeface(fontHelveticaLt);
                            rdbtnGridColumn.setTextColor(Color.BLACK);
                            rdbtnGridColumn.setTextSize(16);
                            rdbtnGridColumn.setText(Utils.decodeUnicodeEscapes(gridOptionsVO.get_O()));
                            RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(Utils.dpToPx(FormBuilderPagesActivity.this, 8), 0, 0, 0);
                            rdbtnGridColumn.setLayoutParams(layoutParams);
                            rdbtnGridColumn.setButtonDrawable(R.drawable.radio_button_selector_quiz);
                            final int finalK1 = k;
                            // Selecting a column stores the button's decoded text as that row's
                            // answer. putFormBuilderResponse sends that text, and the restore
                            // check below compares against it.
                            rdbtnGridColumn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                    if (isChecked) {
                                        final String columnAnswer = buttonView.getText().toString();
                                        (AppSession.getInstance().getCurrentContent().getControl_list()
                                                .get(position)).getRow().get(finalK1).setAnswer(columnAnswer);

                                    }
                                }
                            });
                            rgGridColumns.addView(rdbtnGridColumn);
                            // A row whose stored answer equals this option's decoded text is
                            // checked again on rebuild.
                            String gridAnswer = rowArray.get(k).getAnswer();
                            if (gridAnswer.equals(Utils.decodeUnicodeEscapes(gridOptionsVO.get_O()))) {
                                rgGridColumns.check(rdbtnGridColumn.getId());
                            }
                        }
                        llContainer.addView(vg);
                    }
                } else if (control_type.equalsIgnoreCase("slider")) {
                    // A slider shows the first and last option texts at its ends. Its max is the
                    // option count minus 1, so each step is one option: 5 options give progress 0
                    // to 4.
                    SeekBar sliderSeekbar = (SeekBar) row.findViewById(R.id.seekbar);
                    TextView txtStart = (TextView) row.findViewById(R.id.txtStart);
                    TextView txtEnd = (TextView) row.findViewById(R.id.txtEnd);
                    final TextView txtProgress = (TextView) row.findViewById(R.id.txtProgress);
                    final CheckBox chkboxNotApplicable = (CheckBox) row.findViewById(R.id.chkboxNotApplicable);

                    txtStart.setTypeface(getBodyTypeface(FormBuilderPagesActivity.this));
                    txtEnd.setTypeface(getBodyTypeface(FormBuilderPagesActivity.this));
                    txtProgress.setTypeface(getBodyTypeface(FormBuilderPagesActivity.this));
                    chkboxNotApplicable.setTypeface(getBodyTypeface(FormBuilderPagesActivity.this));

                    // Checking "not applicable" sets the flag before moving the bar to 0.
                    // setSliderValue therefore sees the flag, leaves the map empty and keeps the
                    // label hidden.
                    chkboxNotApplicable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                AppSession.getInstance().getCurrentContent().getControl_list().get(position).setNotApplicable(true);
                                sliderSeekbar.setProgress(0);
                                txtProgress.setVisibility(View.INVISIBLE);
                            } else {
                                AppSession.getInstance().getCurrentContent().getControl_list().get(position).setNotApplicable(false);
                                txtProgress.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    if (AppSession.getInstance().getCurrentContent().getControl_list().get(position).getOption_list().size() > 0) {
                        txtStart.setText(AppSession.getInstance().getCurrentContent().getControl_list().get(position).getOption_list().get(0).get_O());
                        txtEnd.setText(AppSession.getInstance().getCurrentContent().getControl_list().get(position).getOption_list().get(AppSession.getInstance().getCurrentContent().getControl_list().get(position).getOption_list().size() - 1).get_O());
                        sliderSeekbar.setMax(AppSession.getInstance().getCurrentContent().getControl_list().get(position).getOption_list().size() - 1);
                    }

                    llContainer.setVisibility(View.GONE);
                    rgMain.setVisibility(View.GONE);
                    seekbarSection.setVisibility(View.VISIBLE);

                    // Every progress change, from the user or from code, goes through
                    // setSliderValue, which replaces the stored value.
                    sliderSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser) {
                            setSliderValue(position, progress, sliderSeekbar, txtProgress, txtStart, chkboxNotApplicable);
                        }
                    });

                    try {
                        // The one-time preselection stores that option's index and text, clears
                        // the not-applicable flag and checkbox, and then clears the preselection
                        // list.
                        if (AppSession.getInstance().getCurrentContent().getControl_list().get(position).getSelected_Index_To_Show().size() > 0) {
                            if (AppSession.getInstance().getCurrentContent().getControl_list()
                                    .get(position).getSelected_Index_To_Show().get(0) >= 0) {
                                String selectedAnswer = AppSession.getInstance().getCurrentContent().getControl_list()
                                        .get(position).getOption_list()
                                        .get(AppSession.getInstance().getCurrentContent().getControl_list()
                                                .get(position).getSelected_Index_To_Show().get(0)).get_O();
                                AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().clear();
                                AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().put(AppSession.getInstance().getCurrentContent().getControl_list()
                                        .get(position).getSelected_Index_To_Show().get(0), selectedAnswer);
                                txtProgress.setText(selectedAnswer);
                                chkboxNotApplicable.setChecked(false);
                                AppSession.getInstance().getCurrentContent().getControl_list().get(position).setNotApplicable(false);
                                AppSession.getInstance().getCurrentContent().getControl_list()
                                        .get(position).getSelected_Index_To_Show().clear();
                            }
                        }
                    } catch (Exception e) {
                        Utils.logException(e, "getView", TAG);
                    }

                    try {
                        // The first stored key becomes the bar position. Setting progress fires
                        // the listener, which rewrites the same value.
                        if (AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().size() > 0) {
                            try {
                                int selected_pos = Integer.parseInt(AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().keySet().toArray()[0].toString());
                                sliderSeekbar.setProgress(selected_pos);

                            } catch (NumberFormatException e) {
                            }
                        }

                        // The box is checked only when the control is not applicable and holds no
                        // value.
                        boolean isNotApplicable = (AppSession.getInstance().getCurrentContent().getControl_list().get(position).isNotApplicable() && AppSession.getInstance().getCurrentContent().getControl_list().get(position).getAnswerMap().size() == 0);
                        chkboxNotApplicable.setChecked(isNotApplicable);

                        // A new bar already at 0 gets no change callback, so setSliderValue is
                        // called directly. It shows the first option and, unless not applicable,
                        // stores it: an applicable slider at the start holds {0: first option}.
                        if (sliderSeekbar.getProgress() == 0) {
                            setSliderValue(position, 0, sliderSeekbar, txtProgress, txtStart, chkboxNotApplicable);
                        }
                    } catch (Exception e) {
                        // An exception here returns the row early, without the submit and reset
                        // wiring further down.
                        return row;
                    }
                } else if (control_type.equalsIgnoreCase("date")) {
                    rgMain.setVisibility(View.GONE);

                    // A date control is a text box that opens the date dialog. It shows the saved
                    // subAns, or else today's date, which is also written to the control.
                    final TextView datePicker = new TextView(FormBuilderPagesActivity.this);
                    datePicker.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    if (AppSession.getInstance().getCurrentContent().getControl_list().get(position).getPlace_holder().equals("") ||
                            AppSession.getInstance().getCurrentContent().getControl_list().get(position).getPlace_holder().equalsIgnoreCase("null"))
                        datePicker.setHint(Html.fromHtml("<small><i>Select date...</i></small>"));
                    else
                        datePicker.setHint(Html.fromHtml("<small><i>" + AppSession.getInstance().getCurrentContent().getControl_list().get(position).getPlace_holder() + "</i></small>"));

					datePicker.setHintTextColor(getResources().getColor(R.color.light_gray_vertical));
					datePicker.setSingleLine(true);
                    if (Utils.isDarkMode(FormBuilderPagesActivity.this)) {
                        datePicker.setBackgroundColor(Color.parseColor("#252626"));
                    } else {
                        datePicker.setBackgroundColor(Color.WHITE);
                    }
                    datePicker.setPadding(Utils.dpToPx(FormBuilderPagesActivity.this, 10), Utils.dpToPx(FormBuilderPagesActivity.this, 10), Utils.dpToPx(FormBuilderPagesActivity.this, 10), Utils.dpToPx(FormBuilderPagesActivity.this, 10));
                    // One Calendar per render; the date listener changes it in place, so reopening
                    // the dialog in this row starts from the picked date.
                    final Calendar cal = Calendar.getInstance();
                    if (!AppSession.getInstance().getCurrentContent().getControl_list().get(position)
                            .getSubAns().equals("")) {
                        datePicker.setText(AppSession.getInstance().getCurrentContent().getControl_list().get(position).getSubAns());
                    } else {
                        // With no saved answer the box shows today's date. pickerIndex points at
                        // this control for the call, so setDateText writes that text into it.
                        int openPickerIndex = pickerIndex;
                        pickerIndex = position;
                        setDateText(FormBuilderPagesActivity.this, datePicker, cal);
                        pickerIndex = openPickerIndex;
                    }

                    // A tap stores this row's box, calendar and position and opens dialog 104.
                    datePicker.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            showPickerDialog(datePicker, cal, position, 104);
                        }
                    });

                    llContainer.addView(datePicker);

                } else if (control_type.equalsIgnoreCase("time")) {
                    rgMain.setVisibility(View.GONE);

                    // A time control follows the date control's pattern with the time text and
                    // dialog 105.
                    final TextView timePickerSection = new TextView(FormBuilderPagesActivity.this);
                    timePickerSection.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    if (AppSession.getInstance().getCurrentContent().getControl_list().get(position).getPlace_holder().equals("") ||
                            AppSession.getInstance().getCurrentContent().getControl_list().get(position).getPlace_holder().equalsIgnoreCase("null"))
                        timePickerSection.setHint(Html.fromHtml("<small><i>Select time...</i></small>"));
                    else
                        timePickerSection.setHint(Html.fromHtml("<small><i>" + AppSession.getInstance().getCurrentContent().getControl_list().get(position).getPlace_holder() + "</i></small>"));
                    timePickerSection.setHintTextColor(getResources().getColor(R.color.light_gray_vertical));
                    timePickerSection.setSingleLine(true);
                    if (Utils.isDarkMode(FormBuilderPagesActivity.this)) {
                        timePickerSection.setBackgroundColor(Color.parseColor("#252626"));
                    } else {
                        timePickerSection.setBackgroundColor(Color.WHITE);
                    }

                    timePickerSection.setPadding(Utils.dpToPx(FormBuilderPagesActivity.this, 10), Utils.dpToPx(FormBuilderPagesActivity.this, 10), Utils.dpToPx(FormBuilderPagesActivity.this, 10), Utils.dpToPx(FormBuilderPagesActivity.this, 10));

                    final Calendar cal = Calendar.getInstance();

                    if (!AppSession.getInstance().getCurrentContent().getControl_list().get(position)
                            .getSubAns().equals("")) {
                        timePickerSection.setText(AppSession.getInstance().getCurrentContent().getControl_list().get(position).getSubAns());
                    } else {
                        // pickerIndex is pointed at this control only while setTimeText writes the
                        // current time into its subAns, then restored so an open picker still
                        // writes to its own control.
                        int openPickerIndex = pickerIndex;
                        pickerIndex = position;
                        setTimeText(FormBuilderPagesActivity.this, timePickerSection, cal);
                        pickerIndex = openPickerIndex;
                    }
                    timePickerSection.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPickerDialog(timePickerSection, cal, position, 105);
                        }
                    });
                    llContainer.addView(timePickerSection);

                } else if (control_type.equalsIgnoreCase("section")) {
                    // Section rows hide the vertical decorations and show their help text in a
                    // bordered, padded box. They hold no answer; validation and submit skip them.
                    ImageView topVertical = (ImageView) row.findViewById(R.id.topVertical);
                    ImageView middleVertical = (ImageView) row.findViewById(R.id.middleVertical);
                    ImageView middleVerticalBack = (ImageView) row.findViewById(R.id.middleVerticalBack);
                    ImageView bottomVertical = (ImageView) row.findViewById(R.id.bottomVertical);

                    topVertical.setVisibility(View.GONE);
                    middleVertical.setVisibility(View.GONE);
                    middleVerticalBack.setVisibility(View.GONE);
                    bottomVertical.setVisibility(View.GONE);
                    helpText.setBackgroundResource(R.drawable.listborder_form_section);

                    int padding = Utils.dpToPx(FormBuilderPagesActivity.this, 10);
                    helpText.setPadding(padding, padding, padding, padding);
                } else {
                    // Rows of any unhandled type are hidden.
                    row.setVisibility(View.GONE);
                }

                try {

                    // The submit and reset buttons in a row behave like the top-bar submit and the
                    // reset confirmation. The submit bar is made visible only on the first or last
                    // row, as set above.
                    btnSubmit.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (isFormValid(FormBuilderPagesActivity.this)) {
                                showConfirmationFor(FormBuilderPagesActivity.this, getResources().getString(R.string.submit_form_confirmation), 102);
                            } else {
                                NotificationHelper.handleNotification(FormBuilderPagesActivity.this, getResources().getString(R.string.systemmessage),
                                        getResources().getString(R.string.all_fields_are_mandatory), 11, 0, false, "");
                            }
                        }
                    });

                    btnReset.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showConfirmationFor(FormBuilderPagesActivity.this, getResources().getString(R.string.reset_form_confirmation), 103);
                        }
                    });
                    // highlight the row the user was sent to
                    if (!Utils.isDarkMode(FormBuilderPagesActivity.this)) {
                        // In light mode, the row that highlightItem picked gets a pink top section
                        // and every other row the normal bordered background.
                        if (selectedPosition == position) {
                            topSection.setBackgroundColor(Color.parseColor("#fadede"));
                        } else {
                            topSection.setBackgroundResource(R.drawable.listborder_form_section);
                        }
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {

            }
            // If anything above throws, the row is returned as far as it was filled.
            return row;
        }

    }

    // Submits the form responses, or queues them when offline
    public class SubmitTask extends AsyncTask<Void, Void, String> {
        /**
         * The context comes from the activity and is used by ApiClient and for the notifications
         * in onPostExecute.
         */
        public Context context;
        public String result;
        /**
         * Stays "" if building the request fails; the offline branch then queues nothing.
         */
        public String requestBody = "";
        /**
         * Kept so an offline submit can append this response to a request already waiting in the
         * queue.
         */
        public JSONObject responseJson;
        public ApiClient apiClient;

        public SubmitTask(Context context) {
            super();
            this.context = context;
            apiClient = new ApiClient(this.context);
        }


        @Override
        public void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        public String doInBackground(Void... params) {

            // Builds {"type": "formSubmit", "data": {uid, channelid, cid, form_response_bunch:
            // [response]}}. It posts that only when Utils allows data use; otherwise the result is
            // "offline". An exception before result is set leaves it null, which onPostExecute
            // treats like a timeout.
            try {
                JSONObject mainObj = new JSONObject();
                JSONObject dataObj = new JSONObject();
                mainObj.put("uid", AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(FormBuilderPagesActivity.this)));
                mainObj.put("channelid", AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(FormBuilderPagesActivity.this), FormBuilderPagesActivity.this));
                mainObj.put("cid", AppSession.getInstance().getCurrentContent().getCid());

                JSONArray formResponseBunch = new JSONArray();
                responseJson = getResponseJson(FormBuilderPagesActivity.this);
                formResponseBunch.put(responseJson);
                mainObj.put("form_response_bunch", formResponseBunch);
                dataObj.put("data", mainObj);
                dataObj.put("type", "formSubmit");

                requestBody = dataObj.toString();
                Utils.logMessage("d", "Form Submit Json", requestBody);
                if (Utils.isSeamlessDataAllowed(context)) {
                    result = apiClient.postRequest(requestBody, "ContentAccessed.aspx", 9088);
                } else {
                    result = "offline";
                }

            } catch (Exception e) {
            }

            // The returned string goes to onPostExecute on the UI thread.
            return result;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The overlay is hidden first, so the screen unblocks whatever the result.
                getOverlayLayout(FormBuilderPagesActivity.this).setVisibility(View.GONE);

                // With the third dialog button, the session switches to the up-next cid, saves
                // that cid's info and opens the next content before the result is examined. The
                // last argument to openContentOnClick is true when that cid has no row in the
                // "data" table.
                if (isSubmitConfirmed(FormBuilderPagesActivity.this)) {
                    try {
                        AppSession.getInstance().setCurrentCid(AppSession.getInstance().getCurrentContent().getUpNextCid());
                        SharedPreferences prefs = FormBuilderPagesActivity.this.getSharedPreferences("cidInfoPref", Context.MODE_PRIVATE);
                        Utils.saveCidInfo(FormBuilderPagesActivity.this, prefs, AppSession.getInstance().getCurrentContent().getUpNextCid(), "", -1, null);

                        if (AppDatabase.getInstance().existsInTable(AppSession.getInstance().getCurrentContent().getUpNextCid(), "data", "_cid")) { // data exists
                            Utils.openContentOnClick(null, AppSession.getInstance().getCurrentContent(), -1, FormBuilderPagesActivity.this, false);
                        } else {
                            Utils.logMessage("d","opening content of ", "else statement");
                            Utils.openContentOnClick(null, AppSession.getInstance().getCurrentContent(), -1, FormBuilderPagesActivity.this, true);
                        }
                        // The form finishes only if it is still the top activity and the current
                        // content is not of type "text".
                        if (Utils.getTopActivityName(FormBuilderPagesActivity.this).equals(FormBuilderPagesActivity.this.getClass().getName()) && !AppSession.getInstance().getCurrentContent().getType().equalsIgnoreCase("text")) {
                            finish();
                        }
                    } catch (Exception e) {
                        Utils.reportError(9087, "Error in youMightBeInterestedSection click SurveyPagesNewActivity :" + e.toString(), AppSession.getInstance().getDeviceId(FormBuilderPagesActivity.this), FormBuilderPagesActivity.this, e);
                    }
                }
                // Any result other than null, "offline" or "timedout" is parsed as JSON. A
                // "success" key clears the answers and shows the content's thank-you title and
                // text, or defaults when they are "" or "null", then finishes.
                if (result != null && !(result.equals("offline")) && !(result.equals("timedout"))) {
                    JSONObject json = new JSONObject(result);
                    if (json.has("success")) {
                        clearAnswers(FormBuilderPagesActivity.this);
                        String title = "";
                        String message = "";
                        if (AppSession.getInstance().getCurrentContent().getThankYouContentVo().getTitle().equals("") || AppSession.getInstance().getCurrentContent().getThankYouContentVo().getTitle().equals("null")) {
                            title = getResources().getString(R.string.systemmessage);
                        } else {
                            title = AppSession.getInstance().getCurrentContent().getThankYouContentVo().getTitle();
                            title = Utils.decodeUnicodeEscapes(title);
                        }

                        if (AppSession.getInstance().getCurrentContent().getThankYouContentVo().getText().equals("") || AppSession.getInstance().getCurrentContent().getThankYouContentVo().getText().equals("null")) {
                            message = getResources().getString(R.string.thankyou_page_text);
                        } else {
                            message = AppSession.getInstance().getCurrentContent().getThankYouContentVo().getText();
                            message = Utils.decodeUnicodeEscapes(message);
                        }


                        NotificationHelper.handleNotification(context, title,
                                message, 11, 0, false, "");

                        finish();
                    } else if (json.has("resp")) {
                        // A "resp" key shows a submit-later message and finishes without clearing
                        // the answers.
                        NotificationHelper.handleNotification(
                                context,
                                getResources().getString(R.string.systemmessage),
                                getResources().getString(
                                        R.string.submit_score_later), 11, 0, false, "");

                        finish();
                    }
                } else if ("offline".equals(result)) {

                    // Offline: when no request for this cid and endpoint is queued, this body is
                    // queued.
                    if (!requestBody.equalsIgnoreCase("")) {
                        ArrayList<String> list = AppDatabase.getInstance().getPendingRequests(AppSession.getInstance().getCurrentCid(), "ContentAccessed.aspx");
                        if (list.size() == 0) {
                            AppDatabase.getInstance().queueRequest(AppSession.getInstance().getCurrentCid(), "ContentAccessed.aspx", requestBody);
                        } else {
                            try {
                                // Otherwise this response is appended to the form_response_bunch
                                // of the first queued request, which is stored again, so several
                                // offline submits travel in one request.
                                JSONObject json = new JSONObject(list.get(0));
                                if (json.has("data")) {
                                    JSONObject jsonObject = json.optJSONObject("data");
                                    if (jsonObject.has("form_response_bunch")) {
                                        JSONArray jsonArray = jsonObject.optJSONArray("form_response_bunch");
                                        if (responseJson != null) {
                                            jsonArray.put(responseJson);
                                        }
                                        jsonObject.put("form_response_bunch", jsonArray);
                                        AppDatabase.getInstance().updatePendingRequest(AppSession.getInstance().getCurrentCid(), "ContentAccessed.aspx", json.toString());
                                    }
                                }
                            } catch (Exception e) {
                                Utils.logException(e, "onPostExecute", TAG);
                            }
                        }
                    }

                    // Every offline submit tells the user the answers will be sent later, then
                    // closes the form.
                    NotificationHelper.handleNotification(context, getResources().getString(R.string.systemmessage), getResources().getString(R.string.answers_will_be_submitted_next_time), 11, 0, false, "");

                    finish();
                } else if (result == null || result.equals("timedout")) {
                    // On null or "timedout", only a timeout message is shown and the form stays
                    // open with its answers, so the user can submit again.
                    NotificationHelper.handleNotification(context, getResources().getString(R.string.systemmessage), getResources().getString(R.string.connection_timeout_exception), 11, 0, false, "");
                }
            } catch (Exception e) {
                Utils.logException(e, "onPostExecute", TAG);
            }
        }
    }

    /**
     * Watches vertical drags on the list. When the rows are estimated taller than the list, a drag
     * upward by more than 3 px hides the top bar and a drag downward shows it, each with a slide
     * animation.
     */
    public class ScrollTouchListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

        /**
         * previousY is -1 when no earlier move exists in the current gesture, so the first move
         * only records its position.
         */
        public float previousY = -1, currentY;
        /**
         * Recomputed on every move from the height estimate below.
         */
        public boolean listScrollable;

        public ScrollTouchListener(Context context) {
            this(context, null);
        }

        public ScrollTouchListener(Context context, GestureDetector gestureDetector) {
            if (gestureDetector == null)
                gestureDetector = new GestureDetector(context, this);

        }


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE: {
                    try {
                        ListAdapter adapter = getListView(FormBuilderPagesActivity.this).getAdapter();
                        if (adapter != null) {
                            // Measuring with UNSPECIFIED sizes gives one natural height, which is
                            // multiplied by the item count as an estimate of the content height.
                            // For example, 200 px × 5 items plus 1 px × 5 dividers = 1005 px,
                            // compared against the list's height.
                            getListView(FormBuilderPagesActivity.this).measure(
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                            int totalHeight = getListView(FormBuilderPagesActivity.this).getMeasuredHeight() * adapter.getCount();
                            int dividersHeight = getListView(FormBuilderPagesActivity.this).getDividerHeight() * adapter.getCount();
                            listScrollable = (totalHeight + dividersHeight <= getListView(FormBuilderPagesActivity.this).getHeight()) ? false : true;
                            currentY = event.getRawY();
                            if (previousY != -1 && listScrollable) {
                                // The 3 px margin ignores jitter. With previous 500 and current
                                // 490, the finger moved up, so the bar is hidden if still shown;
                                // 500 to 510 shows it again.
                                if (previousY > currentY + 3) {

                                    if (getTopBarSection(FormBuilderPagesActivity.this).getVisibility() != View.GONE) {
                                        getTopBarSection(FormBuilderPagesActivity.this).setVisibility(View.GONE);
                                        getTopBarSection(FormBuilderPagesActivity.this).setAnimation(AnimationUtils.loadAnimation(FormBuilderPagesActivity.this, R.anim.slide_bottom_to_top));
                                    }
                                } else if (previousY + 3 < currentY) {

                                    if (getTopBarSection(FormBuilderPagesActivity.this).getVisibility() != View.VISIBLE) {
                                        getTopBarSection(FormBuilderPagesActivity.this).setVisibility(View.VISIBLE);
                                        getTopBarSection(FormBuilderPagesActivity.this).setAnimation(AnimationUtils.loadAnimation(FormBuilderPagesActivity.this, R.anim.slide_top_to_bottom));
                                    }
                                }
                            }

                        }
                        // The position is recorded after every move, even when the list cannot
                        // scroll or an exception occurs, so the next move compares with the latest
                        // point.
                        previousY = currentY;

                    } catch (Exception e) {
                        previousY = currentY;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                    // Lifting the finger resets the sentinel, so the next drag starts without a
                    // comparison.
                    previousY = -1;
                    break;
            }
            // Returning false lets the ListView still receive the touch and scroll normally.
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Only logs; returning false leaves the scroll unhandled.
            Utils.logMessage("d", "on scroll", "gesture detector");
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public void onShowPress(MotionEvent e) {
            super.onShowPress(e);
        }

    }

    /**
     * Finishes the activity when the close-all action is broadcast; see registerCloseReceiver.
     */
    public class FinishReceiver extends BroadcastReceiver {
        public FinishReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Receiving a different action does nothing; an intent with no action throws here
                // and is logged.
                if (intent.getAction().equals("finish_all_activities_close_app")) {
                    finish();
                }
            } catch (Exception e) {
                Utils.logException(e, "onReceive", TAG);
            }
        }
    }

}
