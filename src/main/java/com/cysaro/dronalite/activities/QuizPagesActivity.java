/*
 * Screen that shows a quiz or survey one question per page in a swipeable pager, keeps the user's
 * choices in the question objects of the session's current content, and posts them to a server.
 * onCreate reads the session content, may shuffle the questions, and builds a QuizPagerAdapter.
 * Its pages render MCQ, MRQ, dropdown, subjective or rating inputs whose listeners write into each
 * question's answer map or subjective text. The next, previous and top bar controls move between
 * pages, and submitting goes through a confirmation dialog to a SubmitTask. That task serializes
 * the answers with buildResultJson and handles the server reply, resetting the answers after a
 * success. A Timer counts seconds while the screen is visible, and saveProgress adds that count to
 * the content's stored watched time in onStop and resetQuiz.
 */
package com.cysaro.dronalite.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.cysaro.dronalite.Utils.HeightWrappingViewPager;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.dronalite.vo.OptionsVO;
import com.cysaro.dronalite.vo.QuizPagesVO;
import com.cysaro.ijp.R;

import app.data.AppDatabase;
import app.ui.dialog.CustomDialog;
import app.image.ImageLoader;
import app.net.ApiClient;
import app.notification.ActivityHelper;
import app.notification.AppSession;
import app.notification.NotificationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is shared between the pager callbacks, the click handler and the submit task. currentPage
 * and the next button's label together decide what the next button does, and the answer maps
 * inside each QuizPagesVO are the only record of the user's choices until buildResultJson
 * serializes them.
 */
public class QuizPagesActivity extends AbstractAppPauseActivity implements OnClickListener {

	public HeightWrappingViewPager quizViewPager;

	public RelativeLayout categoryNameSection;
	public RelativeLayout backSection;
	public RelativeLayout submitSection;
	public RelativeLayout topBarSection;
	public RelativeLayout previousButtonSection;

	public TextView categoryNameView;
	public TextView previousButton;

	public ImageView moreOptionsIcon;
	public ImageView backIcon;
	public ImageView submitIcon;

	public ImageThumbLayout topBarLogo;

	/**
	 * Seconds counted by the watch timer since it was last started or zeroed. It is written from
	 * the timer thread and read in onStop under the activity's lock, and it is added to the
	 * content's stored watched time by saveProgress and buildResultJson.
	 */
	public long elapsedMillis = 0;
	public CustomDialog confirmDialog;
	public Typeface lightTypeface;
	public Typeface buttonTypeface;
	public Typeface titleTypeface;

	public Button nextButton;

	public RelativeLayout topBar;
	public ListView categoryList;
	public RelativeLayout categoryListContainer;
	/**
	 * Holds the list returned by the session's current content, shuffled in random mode. The
	 * question dialog's icons and the last-page checks in onClick index it.
	 */
	public ArrayList<QuizPagesVO> quizPages;
	public RelativeLayout submittingOverlay;
	public RelativeLayout contentLayout;
	/**
	 * Position of the selected page, updated only in onPageSelected; onClick uses it to step back
	 * or forward and to detect the last page.
	 */
	public int currentPage = 0;
	public AppVO appInfo;
	public FinishReceiver finishReceiver;
	/**
	 * Most recent submission; a new confirmed submit cancels it before starting another.
	 */
	public SubmitTask submitTask = null;

	public Timer watchTimer;
	public SharedPreferences pauseResumePrefs;
	/**
	 * Review mode from the "show_ans" extra: no shuffle, inputs not clickable, saved answers and
	 * right or wrong icons shown, and the last page's button closes instead of submitting.
	 */
	public boolean showAnswers = false;

	/**
	 * Closes this screen when the close-app action arrives; any exception in the check, such as
	 * from an intent with no action, is swallowed.
	 */
	public class FinishReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals("finish_all_activities_close_app")) {
					QuizPagesActivity.this.finish();
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quiz_survey_screen);
		// appInfo must be set before init, which reads its header color and header style.
		appInfo = AppSession.getInstance().getMetaVO().getApplicationVO();
		ActivityHelper.setupActivity(this);
		// Phones are locked to portrait; tablets may rotate, and onConfigurationChanged resizes
		// the content for the new orientation.
		if (!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		app.data.ActivityHelper.init(this);
		finishReceiver = new FinishReceiver();
		showAnswers = getIntent().getBooleanExtra("show_ans", false);

		// init must run before bindClickListeners, because it looks up the views that receive the
		// listeners.
		init();
		bindClickListeners();
	}

	@Override
	public void onDestroy() {
		// Pairs with registerFinishReceiver, which runs from onResume.
		Utils.unregisterLocalReceiver(this, finishReceiver);
		super.onDestroy();
	}

	private void registerFinishReceiver() {
		try {
			IntentFilter filter = new IntentFilter();
			filter.setPriority(1);
			filter.addAction("finish_all_activities_close_app");
			Utils.registerLocalReceiver(this, filter, finishReceiver);
		} catch (Exception e) {
		}
	}

	public void init() {
		lightTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
		titleTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_SemiBold.ttf");
		Typeface dateTimeTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_Regular.ttf");
		buttonTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_SemiBold.ttf");

		categoryNameSection = (RelativeLayout) findViewById(R.id.categoryNameSection);
		categoryListContainer = (RelativeLayout) findViewById(R.id.container_lstv_Categories);
		backSection = (RelativeLayout) findViewById(R.id.backSection);
		topBarSection = (RelativeLayout) findViewById(R.id.topBarSection);
		submittingOverlay = (RelativeLayout) findViewById(R.id.overlaySubmitting);

		LinearLayout bottomBarContainer = (LinearLayout) findViewById(R.id.bottomBarButtonContainer);

		previousButton = (TextView) findViewById(R.id.btnPrevious);
		previousButtonSection = (RelativeLayout) findViewById(R.id.btnPreviousRL);
		nextButton = (Button) findViewById(R.id.btnNext);
		submitSection = (RelativeLayout) findViewById(R.id.submitSection);

		RelativeLayout quizViewPagerSection = (RelativeLayout) findViewById(R.id.quizViewpagerSection);
		categoryNameView = (TextView) findViewById(R.id.categoryname);
		quizViewPager = (HeightWrappingViewPager) findViewById(R.id.quizViewPager);
		categoryList = (ListView) findViewById(R.id.lstv_Categories);

		topBarLogo = (ImageThumbLayout) findViewById(R.id.topbarlogo);
		contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
		topBar = (RelativeLayout) findViewById(R.id.topBar);
		backIcon = (ImageView) findViewById(R.id.back);
		moreOptionsIcon = (ImageView) findViewById(R.id.moreOptions);
		submitIcon = (ImageView) findViewById(R.id.submit);

		submitSection.setVisibility(View.VISIBLE);
		categoryNameView.setTypeface(lightTypeface);
		nextButton.setTypeface(buttonTypeface);
		previousButton.setTypeface(buttonTypeface);
		// Header color is a hex string without '#'. When it is null, empty or the text "null", the
		// layout's default background stays. Otherwise dark mode uses a fixed dark gray, and light
		// mode prepends '#', so "1A2B3C" becomes "#1A2B3C" for Color.parseColor.
		if (appInfo.getHeaderColor() == null || appInfo.getHeaderColor().equals("")
				|| appInfo.getHeaderColor().equalsIgnoreCase("null")) {
		} else {

			if (Utils.isDarkMode(this)) {
				topBar.setBackgroundColor(Color.parseColor("#1D1D1D"));
				contentLayout.setBackgroundColor(Color.parseColor("#1D1D1D"));
			} else {
				topBar.setBackgroundColor(Color.parseColor("#" + appInfo.getHeaderColor()));
			}
		}
		// A dark header style or system dark mode switches the top bar icons to their white
		// drawables and the title to light gray.
		if (appInfo.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(this)) {
			backIcon.setImageResource(R.drawable.close_white);
			categoryNameView.setTextColor(Color.parseColor("#CFCFCF"));
			submitIcon.setImageResource(R.drawable.write_comment_white);
			moreOptionsIcon.setImageResource(R.drawable.more_category_white);

		}

		quizPages = AppSession.getInstance().getCurrentContent().getQuizList();
		// Random question mode shuffles the list in place with a time-based seed, so each visit
		// gets a new order. Review mode keeps the stored order. The counters use pager position
		// plus one, so they read 1..n whatever the order.
		if (AppSession.getInstance().getCurrentContent().getQuestion_mode().equals("r") && !showAnswers) {
			long seed = System.nanoTime();
			Collections.shuffle(quizPages, new Random(seed));

		}
		// The page change listener is attached below, so the counter for page 0 is written here.
		categoryNameView.setText(getResources().getString(R.string.question) + " " + "1/" + quizPages.size());

		int height = topBarSection.getLayoutParams().height;

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			applyContentWidth();
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		}

		QuizPagerAdapter pager = new QuizPagerAdapter(AppSession.getInstance().getCurrentContent().getQuizList());
		// With a single question, page 0 is also the last page, so the next button starts with the
		// submit or close label. onClick compares this text to choose between submitting, closing
		// and advancing.
		if (AppSession.getInstance().getCurrentContent().getQuizList().size() == 1) {
			if (showAnswers) {
				nextButton.setText(getResources().getString(R.string.close_flash));
			} else {
				nextButton.setText(getResources().getString(R.string.submit));
			}
		}
		quizViewPager.setAdapter(pager);
		quizViewPager.measure(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		quizViewPager.setPageMargin(Utils.dpToPx(QuizPagesActivity.this, 10));
		// Keeps the views of every page alive, so a page's inputs and listeners are not rebuilt
		// from the answer map while swiping.
		quizViewPager.setOffscreenPageLimit(pager.getCount());
		quizViewPager.setClipChildren(false);
		// Asking the parent not to intercept keeps an enclosing scroll view from taking the swipe;
		// returning false still lets the pager handle the event.
		quizViewPager.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		quizViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// Shows the previous button only away from the first page, and labels next as submit
			// (or close in review mode) on the last page and as next elsewhere. It then stores the
			// position and updates the counter: with 5 questions, position 4 gives "Question 5/5".
			public void onPageSelected(int position) {

				try {

					if (position == 0) {

						previousButtonSection.setVisibility(View.INVISIBLE);
						previousButton.setText("");
						previousButton.setClickable(false);

					} else {

						previousButtonSection.setVisibility(View.VISIBLE);
						previousButton.setText(getResources().getString(R.string.previous));
						previousButton.setVisibility(View.VISIBLE);
						previousButton.setClickable(true);
					}
					if (position == quizPages.size() - 1) {
						if (showAnswers) {
							nextButton.setText(getResources().getString(R.string.close_flash));
						} else {
							nextButton.setText(getResources().getString(R.string.submit));
						}
					} else {
						nextButton.setText(getResources().getString(R.string.next));
					}
					currentPage = position;
					categoryNameView.setText(getResources().getString(R.string.question) + " " + (position + 1) + "/"
							+ quizPages.size());
				} catch (Exception e) {
				}
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int arg0) {
			}

		});

		// Top bar logo loads from the application's configured icon URL, with a bundled
		// placeholder until it arrives.
		DrawableTypeRequest<String> loader = Glide.with(QuizPagesActivity.this)
				.load(AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarIcon());
		loader.placeholder(R.drawable.topbar_logo);
		loader.into(topBarLogo);

		// Starts hidden because the pager opens on page 0.
		previousButtonSection.setVisibility(View.INVISIBLE);
		previousButton.setText("");

	}

	/**
	 * Landscape gives the content 70% of the display width, truncated: a display 1920 pixels wide
	 * gives 1344.
	 */
	public final void applyContentWidth() {
		int screenWidth = (int) ((double) getWindowManager().getDefaultDisplay().getWidth() * 0.7);
		contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth,
				RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Popup list of questions. The adapter receives the dialog so a row tap can jump to that page
	 * and dismiss it. Adapter errors are swallowed and the dialog still shows.
	 */
	public final void showCategoryDialog() {

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(QuizPagesActivity.this);
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.category_list_dialog_quiz_questions, null);
		dialogBuilder.setView(view);
		AlertDialog customDialog = dialogBuilder.create();
		ListView menuits = (ListView) view.findViewById(R.id.lstv_Categories);
		TextView heading = (TextView) view.findViewById(R.id.tv_title);
		heading.setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf"));
		try {
			QuestionListAdapter adapter = new QuestionListAdapter(customDialog,
					AppSession.getInstance().getCurrentContent().getQuizList());
			menuits.setAdapter(adapter);
		} catch (Exception e) {
		}
		customDialog.show();
	}

	/**
	 * Back does not leave directly; it opens the exit confirmation, whose yes button leads to
	 * handleBackAction.
	 */
	public void onBackPressed() {
		showConfirmation(false);
	}

	/**
	 * Same width rule as init, applied when the orientation changes while the activity is kept.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			applyContentWidth();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Builds the submission body {"type": ..., "data": {...}} from the answers held in the
	 * question objects. time_spent adds the content's stored watched time to the running counter:
	 * 120 stored plus 35 counted gives 155.
	 */
	public final String buildResultJson() {
		JSONObject resultjson = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			JSONObject jsonObject;
			JSONArray optionsarray = null;
			// uid and channelid are looked up by the device id; cid identifies the content being
			// answered.
			data.put("uid", AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(this)));
			data.put("channelid",
					AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(this), this));
			data.put("cid", AppSession.getInstance().getCurrentContent().getCid());
			data.put("time_spent", AppSession.getInstance().getCurrentContent().getSlideWatchedTime() + elapsedMillis);

			JSONArray jsonArray = new JSONArray();
			ArrayList<QuizPagesVO> quizPages = new ArrayList<QuizPagesVO>(this.quizPages);
			// The pages were shuffled in onCreate in random mode, so a copy is put back in numeric
			// order of the part after the first "_" of each id before answers are listed. For
			// example, "q_2" sorts before "q_10", where a plain string compare would not. Every id
			// must have an integer after its first "_"; otherwise the exception is caught below
			// and the method returns "{}".
			Collections.sort(quizPages, new Comparator<QuizPagesVO>() {
				public int compare(QuizPagesVO lhs, QuizPagesVO rhs) {
					int qidA = Integer.parseInt(lhs.getId().split("_")[1]);
					int qidB = Integer.parseInt(rhs.getId().split("_")[1]);
					if (qidA < qidB) {
						return -1;
					}
					if (qidA > qidB) {
						return 1;
					}
					return 0;
				}
			});
			// One entry per question in sorted order. Subjective questions send their text as a
			// one-item array. Others send the answer map's values, such as ["3"] for the third MCQ
			// option, and store that array in the database, where review mode reads it back.
			for (int i = 0; i < quizPages.size(); i++) {
				jsonObject = new JSONObject();
				jsonObject.put("qtype", quizPages.get(i).getqType());
				optionsarray = new JSONArray();
				if (quizPages.get(i).getqType().equalsIgnoreCase("Sub")) {
					optionsarray.put(quizPages.get(i).getSubAns());
					jsonObject.put("o", optionsarray);
				} else {
					for (int selectedKey : quizPages.get(i).getAnswerMap().keySet()) {
						optionsarray.put(quizPages.get(i).getAnswerMap().get(selectedKey));
					}
					jsonObject.put("o", optionsarray);
					// A stored array of length zero counts as no row yet, so the answers are
					// inserted; otherwise the row is replaced.
					if (AppDatabase.getInstance().getSavedAnswers(quizPages.get(i).getId()).length() == 0) {
						AppDatabase.getInstance().insertSavedAnswers(quizPages.get(i).getId(), optionsarray);
					} else {
						AppDatabase.getInstance().updateSavedAnswers(quizPages.get(i).getId(), optionsarray);
					}
				}
				jsonArray.put(jsonObject);
			}
			data.put("options_selected", jsonArray);
			// Content type "q" reports a quiz; any other type, including "s", reports a survey.
			if (AppSession.getInstance().getCurrentContent().getType().equalsIgnoreCase("q")) {
				resultjson.put("type", "quizWatched");
			} else {
				resultjson.put("type", "surveyWatched");
			}
			resultjson.put("data", data);

		} catch (Exception e) {
			Utils.logException(e, "putQuizSurveyRequestJson", QuizPagesActivity.class.getSimpleName());
		}
		return resultjson.toString();
	}

	/**
	 * Creates a new Timer on each call from onResume; onPause cancels it. Delay 0 makes the first
	 * tick run at once.
	 */
	public final void startWatchTimer() {
		try {
			watchTimer = new Timer();
			// counts up by one every second while the screen is shown
			watchTimer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					// Locking the activity keeps the increment from interleaving with onStop's
					// save-and-zero block.
					synchronized (QuizPagesActivity.this) {
						elapsedMillis++;
					}
				}
			}, 0, 1000);
		} catch (Exception e) {
			Utils.logException(e, "setDronaTimer", "QuizPagesActivity");
		}
	}

	/**
	 * Stops counting but keeps the count; onStop saves it, or onResume resumes counting from it.
	 */
	public void onPause() {
		if (watchTimer != null) {
			watchTimer.cancel();
		}
		Utils.reportTimeSpentOnScreenSleep(this);
		super.onPause();
	}

	public void onResume() {
		startWatchTimer();
		Utils.refreshAppState();
		pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE);
		Utils.onAppResumed(this, pauseResumePrefs);
		registerFinishReceiver();
		super.onResume();
	}

	/**
	 * Adds the counted seconds to the content's saved time, then zeroes the counter, under the
	 * same lock as the timer task. Zeroing keeps the same seconds from being added again at the
	 * next stop. Nothing happens if no timer was ever created.
	 */
	public void onStop() {
		try {
			if (watchTimer != null) {
				synchronized (this) {
					saveProgress();
					watchTimer.cancel();
					elapsedMillis = 0;
				}
			}
		} catch (Exception e) {
		}
		super.onStop();
	}

	/**
	 * Adds the counter to the content's watched time and writes the content to its table. If the
	 * cid is also in saveToDownloads, that copy is written too. The counter is not reset here, so
	 * callers must reset it or a second call adds the same seconds again.
	 */
	public final void saveProgress() {
		AppSession.getInstance().getCurrentContent().setSlideWatchedTime(
				AppSession.getInstance().getCurrentContent().getSlideWatchedTime() + elapsedMillis);
		AppDatabase.getInstance().updateContent(AppSession.getInstance().getCurrentContent().getCid(),
				AppSession.getInstance().getCurrentContent());
		if (AppDatabase.getInstance().existsInTable(AppSession.getInstance().getCurrentContent().getCid(),
				"saveToDownloads", "_cid")) {
			AppDatabase.getInstance().updateDownloadedContent(AppSession.getInstance().getCurrentContent().getCid(),
					AppSession.getInstance().getCurrentContent());
		}
	}

	public void bindClickListeners() {

		categoryNameSection.setOnClickListener(this);
		backSection.setOnClickListener(this);
		submitSection.setOnClickListener(this);
		previousButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);

		// Previous starts non-clickable because page 0 is first; onPageSelected toggles it
		// afterwards.
		previousButton.setClickable(false);

		categoryNameSection.setBackgroundResource(R.drawable.button_pressed);
		backSection.setBackgroundResource(R.drawable.button_pressed);
		submitSection.setBackgroundResource(R.drawable.button_pressed);

	}

	public void onClick(View view) {

		switch (view.getId()) {
		// Guard for page 0, where the button is also hidden.
		case R.id.btnPrevious:
			if (currentPage > 0) {
				quizViewPager.setCurrentItem((currentPage - 1), true);
			}
			break;
		case R.id.btnNext:
			// Last page with the submit label: when online, both submit controls are disabled so a
			// second submission cannot start while the confirmation is open; when offline, a
			// no-connectivity notice is shown and the screen closes with the answers unsent. The
			// close label used in review mode just finishes, and any other case moves one page
			// forward.
			if (currentPage == quizPages.size() - 1
					&& nextButton.getText().toString().trim().equals(getResources().getString(R.string.submit))) {
				if (Utils.isSeamlessDataAllowed(QuizPagesActivity.this)) {
					submitSection.setEnabled(false);
					nextButton.setEnabled(false);
					showConfirmation(true);
				} else {
					NotificationHelper.handleNotification(QuizPagesActivity.this,
							getResources().getString(R.string.systemmessage),
							getResources().getString(R.string.no_connectivity), 11, 0, false, "");
					QuizPagesActivity.this.finish();
				}
			} else if (currentPage == quizPages.size() - 1
					&& nextButton.getText().toString().trim().equals(getResources().getString(R.string.close_flash))) {
				QuizPagesActivity.this.finish();
			} else {
				quizViewPager.setCurrentItem(currentPage + 1, true);
			}
			break;

		case R.id.categoryNameSection:
			showCategoryDialog();
			break;

		case R.id.backSection:
			showConfirmation(false);
			break;

		// The top bar submit works from any page, with the same connectivity rule as the last-page
		// button.
		case R.id.submitSection:
			if (Utils.isSeamlessDataAllowed(QuizPagesActivity.this)) {
				submitSection.setEnabled(false);
				nextButton.setEnabled(false);
				showConfirmation(true);
			} else {
				NotificationHelper.handleNotification(QuizPagesActivity.this,
						getResources().getString(R.string.systemmessage),
						getResources().getString(R.string.no_connectivity), 11, 0, false, "");
				QuizPagesActivity.this.finish();
			}

			break;

		}
	}

	/**
	 * One dialog serves both submit and exit, with different message text, sized from the display
	 * width and top bar height. Yes online either starts a fresh SubmitTask or goes through
	 * handleBackAction; yes offline always finishes, with a notice only when submitting. No and
	 * close re-enable the controls that onClick disabled.
	 */
	public final void showConfirmation(final boolean isSubmit) {
		try {
			confirmDialog = new CustomDialog(QuizPagesActivity.this, android.R.style.Theme_Dialog);
			int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
			int height = topBarSection.getLayoutParams().height;
			if ((isSubmit)) {
				confirmDialog.showDialog(getResources().getString(R.string.yes), getResources().getString(R.string.no),
						getResources().getString(R.string.submit_quiz),
						getResources().getString(R.string.confirmation), false, screenWidth, height);
			} else {

				confirmDialog.showDialog(getResources().getString(R.string.yes), getResources().getString(R.string.no),
						getResources().getString(R.string.exit_quiz),
						getResources().getString(R.string.confirmation), false, screenWidth, height);
			}
			confirmDialog.getPrimaryButton().setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if (Utils.isSeamlessDataAllowed(QuizPagesActivity.this)) {
						if (isSubmit) {
							confirmDialog.dismiss();
							// An earlier submission still running is cancelled before a new one
							// starts on the thread pool.
							if (submitTask != null) {
								submitTask.cancel(true);
							}
							submitTask = new SubmitTask(QuizPagesActivity.this);
							submitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							handleBackAction();
						}
					} else {
						if (isSubmit) {
							NotificationHelper.handleNotification(QuizPagesActivity.this,
									getResources().getString(R.string.systemmessage),
									getResources().getString(R.string.no_connectivity), 11,0, false, "");
						}
						QuizPagesActivity.this.finish();
					}
				}
			});
			confirmDialog.getSecondaryButton().setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					confirmDialog.dismiss();
					submitSection.setEnabled(true);
					nextButton.setEnabled(true);

				}
			});
			confirmDialog.getCloseLayout().setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					confirmDialog.dismiss();
					submitSection.setEnabled(true);
					nextButton.setEnabled(true);
				}
			});

		} catch (Exception e) {
			Utils.logException(e, "showMessageForConfirmation", QuizPagesActivity.class.getSimpleName());
		}
	}

	/**
	 * If the inline question list is open, exiting first hides it with a slide animation instead
	 * of closing the screen.
	 */
	public final void handleBackAction() {
		if (categoryList.getVisibility() == View.VISIBLE) {
			Animation topToBottomAnim = AnimationUtils.loadAnimation(QuizPagesActivity.this,
					R.anim.slide_bottom_to_top);
			categoryList.setAnimation(topToBottomAnim);
			categoryList.setVisibility(View.GONE);
			categoryListContainer.setVisibility(View.GONE);
		} else {
			QuizPagesActivity.this.finish();
		}
	}

	/**
	 * Posts the answers off the main thread and handles the reply on it. doInBackground returns
	 * "offline", the server reply, or null after an exception; onPostExecute treats null and
	 * "timedout" as a timeout.
	 */
	public class SubmitTask extends AsyncTask<Void, Void, String> {
		public Context context;
		public ApiClient client;
		public String result;

		public SubmitTask(Context ctx) {
			this.context = ctx;
			client = new ApiClient(ctx);
		}

		@Override
		public String doInBackground(Void... arg0) {
			try {
				// Connectivity is checked again because it may have dropped since the
				// confirmation.
				if (Utils.isSeamlessDataAllowed(context)) {
					// publishProgress makes onProgressUpdate show the blocking overlay on the main
					// thread before the request starts.
					publishProgress();
					// buildResultJson runs here on the background thread, including its database
					// writes of saved answers.
					result = client.postRequest(buildResultJson(), "ContentAccessed.aspx", 9088);
				} else {
					return "offline";
				}
			} catch (Exception e) {
				Utils.logException(e, "doInBackground", QuizPagesActivity.class.getSimpleName());
				result = null;
			}
			return result;
		}

		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);
			// The overlay is hidden first, for every kind of reply.
			submittingOverlay.setVisibility(View.GONE);
			try {
				// A reply with "success" and "result" counts as graded: the content's course
				// response count drops by one if above zero, answers and time are reset, and the
				// server's message is shown before closing. "success" without "result" closes only
				// for surveys, and "resp" shows the submit-later notice.
				if (result != null && !result.equals("offline") && !result.equals("timedout")) {
					JSONObject resultJson = new JSONObject(result);
					if (resultJson.has("success")) {
						if (resultJson.has("result")) {
							String msg = resultJson.optString("result");
							int channelCourseResp = AppDatabase.getInstance().getCourseResponseCount(
									AppSession.getInstance().getCurrentContent().getCid());
							if (channelCourseResp > 0) {
								AppDatabase.getInstance().setCourseResponseCount(
										AppSession.getInstance().getCurrentContent().getCid(),
										channelCourseResp - 1);
							}
							resetQuiz();
							// removing ans from adapter
							quizViewPager.getAdapter().notifyDataSetChanged();
							// Quiz mode "p" passes a different notification code with the same
							// server message.
							if (AppSession.getInstance().getCurrentContent().getQuiz_mode().equals("p")) {
								NotificationHelper.handleNotification(this.context,
										getResources().getString(R.string.systemmessage), msg, 27, 0,
										false, "");
							} else {
								NotificationHelper.handleNotification(this.context,
										getResources().getString(R.string.systemmessage), msg, 11, 0,
										false, "");
							}
							QuizPagesActivity.this.finish();
						} else {
							if (AppSession.getInstance().getCurrentContent().getType().equalsIgnoreCase("s")) {
								resetQuiz();
								// removing ans from adapter
								quizViewPager.getAdapter().notifyDataSetChanged();
								NotificationHelper.handleNotification(this.context,
										getResources().getString(R.string.systemmessage),
										getResources().getString(R.string.survey_completed), 11,0, false,
										"");
								QuizPagesActivity.this.finish();
							}
						}
					} else if (resultJson.has("resp")) {
						NotificationHelper.handleNotification(this.context,
								getResources().getString(R.string.systemmessage),
								getResources().getString(R.string.submit_score_later), 11,0, false, "");
						QuizPagesActivity.this.finish();
					}
				} else {
					// Failures re-enable the submit controls. Offline closes the screen; null or
					// "timedout" keeps it open with a timeout notice so the user can submit again.
					submitSection.setEnabled(true);
					nextButton.setEnabled(true);
					if ("offline".equals(result)) {
						NotificationHelper.handleNotification(this.context,
								getResources().getString(R.string.systemmessage),
								getResources().getString(R.string.no_connectivity), 11,0, false, "");
						QuizPagesActivity.this.finish();
					} else if (result == null || result.equals("timedout")) {
						NotificationHelper.handleNotification(this.context,
								getResources().getString(R.string.systemmessage),
								getResources().getString(R.string.connection_timeout_exception), 11,0, false, "");
					}
				}
			} catch (Exception e) {
				// A reply that is not valid JSON ends here, and only the controls are re-enabled.
				submitSection.setEnabled(true);
				nextButton.setEnabled(true);
			}
		}

		@Override
		public void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			submittingOverlay.setVisibility(View.VISIBLE);
			submittingOverlay.setEnabled(false);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

		}
	}

	/**
	 * Runs after a successful submit. It clears every question's answer list, answer map and
	 * subjective text in the session content, stops the timer and zeroes the counter and the
	 * stored watched time. saveProgress then writes the zeroed time, and any error is swallowed.
	 */
	public final void resetQuiz() {
		try {
			for (int i = 0; i < AppSession.getInstance().getCurrentContent().getQuizList().size(); i++) {
				(AppSession.getInstance().getCurrentContent().getQuizList().get(i).getAnslist()).clear();
				(AppSession.getInstance().getCurrentContent().getQuizList().get(i).getAnswerMap()).clear();
				AppSession.getInstance().getCurrentContent().getQuizList().get(i).setSubAns("");
			}
			if (watchTimer != null) {
				watchTimer.cancel();
				elapsedMillis= 0;
			}
			AppSession.getInstance().getCurrentContent().setSlideWatchedTime(0);
			saveProgress();
		} catch (Exception e) {
		}

	}

	/**
	 * This lists "Question k" rows in a dialog. items supplies the count and the text, and the
	 * attempted icon comes from quizPages at the same position.
	 */
	public class QuestionListAdapter extends BaseAdapter {
		public ArrayList<QuizPagesVO> items;
		public LayoutInflater inflater;
		public AlertDialog dialog;

		/**
		 * Builds placeholder items that hold only the label, so the third becomes the
		 * single_question string plus " 3"; the quiz list supplies only the count.
		 */
		public QuestionListAdapter(AlertDialog customDialog, ArrayList<QuizPagesVO> quizList) {

			dialog = customDialog;
			inflater = LayoutInflater.from(QuizPagesActivity.this);
			items = new ArrayList<QuizPagesVO>();

			for (int i = 0; i < quizList.size(); i++) {
				QuizPagesVO menuWithoutIcon = new QuizPagesVO();
				String seperator = getResources().getString(R.string.single_question);
				menuWithoutIcon.setQuestion(seperator + " " + (i + 1));
				items.add(menuWithoutIcon);

			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new row on each call without reusing convertView. The icon shows attempted
		 * when the question at the same position in quizPages has any entry in its answer map.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			QuizPagesVO menu = (QuizPagesVO) getItem(position);
			convertView = inflater.inflate(R.layout.sliding_menu_item, null);
			TextView optionTV = (TextView) convertView.findViewById(R.id.menu_description);
			ImageView optionIcon = (ImageView) convertView.findViewById(R.id.menu_icon);
			optionTV.setTypeface(lightTypeface);
			String sep = getResources().getString(R.string.single_question);

			optionTV.setText(menu.getQuestion());
			if (quizPages.get(position).getAnswerMap().isEmpty()) {
				optionIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_radio_button_unchecked_24_cms));
			} else {
				optionIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_question_attempted));
			}
			optionTV.setPadding(0, Utils.dpToPx(QuizPagesActivity.this, 5), 0, Utils.dpToPx(
					QuizPagesActivity.this, 5));

			// Tapping a row moves the pager to that question, whose page change callback updates
			// the counter and buttons. It then hides the inline list and dismisses the dialog.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {

						quizViewPager.setCurrentItem(position);
						Animation topToBottomAnim = AnimationUtils.loadAnimation(QuizPagesActivity.this,
								R.anim.slide_bottom_to_top);
						categoryList.setAnimation(topToBottomAnim);
						categoryList.setVisibility(View.GONE);
						categoryListContainer.setVisibility(View.GONE);
						dialog.dismiss();
					} catch (Exception e) {

					}
				}
			});
			return convertView;

		}
	}

	/**
	 * Builds one page per question, with inputs chosen by the question type: MCQ radio buttons,
	 * MRQ check boxes, a dropdown spinner, subjective free text or a rating bar. Input listeners
	 * write straight into the question's answer map or subjective text, which buildResultJson
	 * later serializes.
	 */
	public class QuizPagerAdapter extends PagerAdapter {
		public LayoutInflater inflater;
		public ArrayList<QuizPagesVO> quizPages;
		public int res;

		public QuizPagerAdapter(ArrayList<QuizPagesVO> quizPages) {
			this.quizPages = quizPages;
			ImageLoader imgloader = new ImageLoader(QuizPagesActivity.this);
			Typeface semiboldTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_SemiBold.ttf");
			// res is the display width, used as the question image's width.
			res = getWindowManager().getDefaultDisplay().getWidth();

		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view that instantiateItem added, which isViewFromObject identifies by
			// identity.
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return quizPages.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Question data is read from the session's list at this position.
			QuizPagesVO model = AppSession.getInstance().getCurrentContent().getQuizList().get(position);
			View pageView = inflater.inflate(R.layout.quizpage_d5, container, false);
			int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
			int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
			String quiz_type = AppSession.getInstance().getCurrentContent().getQuizList().get(position).getqType();
			TextView qtext = (TextView) pageView.findViewById(R.id.title);
			ImageThumbLayout imgthumb = (ImageThumbLayout) pageView.findViewById(R.id.imageicon);
			RelativeLayout imageLayout = (RelativeLayout) pageView.findViewById(R.id.imagelayout);
			ImageView topVertical = (ImageView) pageView.findViewById(R.id.topVertical);
			ImageView middleVertical = (ImageView) pageView.findViewById(R.id.middleVertical);
			ImageView bottomVertical = (ImageView) pageView.findViewById(R.id.bottomVertical);
			if (AppSession.getInstance().getCurrentContent().getType().equalsIgnoreCase("s")) {
				topVertical.setBackgroundColor(getResources().getColor(R.color.survey_verticle_strip));
				middleVertical.setBackgroundColor(getResources().getColor(R.color.survey_verticle_strip));
				bottomVertical.setBackgroundColor(getResources().getColor(R.color.survey_verticle_strip));
			} else {
				topVertical.setBackgroundColor(getResources().getColor(R.color.quiz_verticle_strip));
				middleVertical.setBackgroundColor(getResources().getColor(R.color.quiz_verticle_strip));
				bottomVertical.setBackgroundColor(getResources().getColor(R.color.quiz_verticle_strip));
			}
			RadioGroup rg = (RadioGroup) pageView.findViewById(R.id.radiogroup);
			LinearLayout ll = (LinearLayout) pageView.findViewById(R.id.listView);
			RatingBar ratingBar = (RatingBar) pageView.findViewById(R.id.ratingbar);
			ScrollView sv = (ScrollView) pageView.findViewById(R.id.scroll);
			qtext.setTypeface(titleTypeface);
			// The local image path is set from the question id under the app's files directory.
			imgthumb.setImagePath(getApplicationContext().getFilesDir() + "/dhq/Images/" + model.getId() + ".png");
			// 16:9 image area: a display 1080 pixels wide gives 1080*9/16 = 607 after integer
			// division.
			int imageHeight = screenWidth * 9 / 16;
			String question = model.getQuestion();
			if (!question.equals("")) {
				qtext.setText(Utils.decodeUnicodeEscapes(question));
			}
			String qtype = model.getqType();
			if (!qtype.equals("")) {
				Utils.decodeUnicodeEscapes(qtype);
			}
			// A question URL of "NA" or empty collapses the image area to 0x0. Otherwise it spans
			// the display width at 16:9 and Glide loads the URL with a placeholder.
			if (model.getQnurl().equalsIgnoreCase("NA") || model.getQnurl().equalsIgnoreCase("")) {
				imageLayout.getLayoutParams().width = 0;
				imageLayout.getLayoutParams().height = 0;
			} else {
				imageLayout.getLayoutParams().width = res;
				imageLayout.getLayoutParams().height = imageHeight;
				DrawableTypeRequest<String> imgloader = Glide.with(QuizPagesActivity.this).load(model.getQnurl());
				imgloader.placeholder(R.drawable.noimage);
				imgloader.into(imgthumb);
			}
			imgthumb.setAdjustViewBounds(true);
			imgthumb.setScaleType(ScaleType.CENTER_CROP);
			// Saved answers from the last submission are converted to Integers so review mode can
			// compare them with 1-based option positions.
			JSONArray answers = AppDatabase.getInstance().getSavedAnswers(model.getId());
			final List<Integer> QueAnswerstolist = new ArrayList<Integer>();
			if (answers != null) {

				for (int i = 0; i < answers.length(); i++) {
					try {
						QueAnswerstolist.add(Integer.valueOf(answers.getString(i)));
					} catch (JSONException e) {
						Utils.logException(e, "", "");
					}
				}

			}
			// Correct options are matched by raw option text, so any option whose text equals a
			// correct option's text is marked correct.
			List<String> correctOptionList = new ArrayList<String>();
			for (OptionsVO correcOption : model.getCorrectOptionList()) {
				correctOptionList.add(correcOption.get_O());
			}
			if (quiz_type.equalsIgnoreCase("MCQ")) {
				ll.setVisibility(View.GONE);
				// One radio button per option, with a 1dp divider before each but the first, so n
				// options get n-1 dividers.
				int size = model.getOptionList().size();
				for (int i = 0; i < size; i++) {
					if (i > 0) {
						View v5 = new View(QuizPagesActivity.this);
						RadioGroup.LayoutParams tv1param = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
								Utils.dpToPx(QuizPagesActivity.this, 1));
						v5.setLayoutParams(tv1param);
						v5.setBackgroundColor(getResources().getColor(R.color.bg_radio_mode_wise));
						rg.addView(v5);
					}
					final OptionsVO option = model.getOptionList().get(i);

					RadioButton rb = new RadioButton(QuizPagesActivity.this);
					String optionText = Utils.decodeUnicodeEscapes(option.get_O());

					rb.setTypeface(lightTypeface);
					rb.setTextColor(getResources().getColor(R.color.txt_mode_wise));
					rb.setTextSize(14);
					rb.setText(optionText);
					RadioGroup.LayoutParams buttonLayout = new RadioGroup.LayoutParams(
							RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
					buttonLayout.setMargins(10, 16, 10, 16);
					rb.setLayoutParams(buttonLayout);
					if (AppSession.getInstance().getCurrentContent().getType().equalsIgnoreCase("s")) {
						rb.setButtonDrawable(R.drawable.radio_button_selector_survey);
					} else if (AppSession.getInstance().getCurrentContent().getType().equalsIgnoreCase("q")) {
						rb.setButtonDrawable(R.drawable.radio_button_selector_quiz);
					}
					boolean isCorrect = false;
					// Review mode: the button cannot be clicked, is checked if its 1-based
					// position is among the saved answers, and gets a right or wrong icon by its
					// text. Every option is marked, whether chosen or not.
					if (showAnswers) {
						rb.setClickable(false);
						if (QueAnswerstolist.contains((i + 1))) {
							rb.setChecked(true);
						}
						for (String ans : correctOptionList) {
							if (ans.equals(option.get_O())) {
								isCorrect = true;
								break;
							}
						}
						// Disables the top bar submit while review pages are built.
						submitSection.setEnabled(false);
						// Setting drawable after the text
						Drawable img = null;
						if (isCorrect) {
							img = getResources().getDrawable(R.mipmap.img_right_answer);
							img.setBounds(0, 0, 24, 24);
						} else {
							img = getResources().getDrawable(R.mipmap.img_wrong_answer);
							img.setBounds(0, 0, 24, 24);
						}
						rb.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
					} else {
						// Selecting stores one entry, the option index mapped to its 1-based
						// number as text: index 2 stores "3".
						rb.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								if (isChecked) {
									model.getAnswerMap().clear();
									model.getAnswerMap().put(option.getIndex(), String.valueOf((option.getIndex() + 1)));
								}
							}
						});
					}
					// The button joins the group before rg.check, since RadioGroup gives a child
					// without an id a generated one when it is added. Outside review mode,
					// rg.check fires the listener above, which records the answer.
					rg.addView(rb);
					// A pending preselection is applied once and then cleared; the answer map
					// check below restores the choice whenever the page is rebuilt.
					if ((model.getSelected_Index_To_Show().size()) > 0
							&& (model.getSelected_Index_To_Show().get(0)) >= 0
							&& (model.getSelected_Index_To_Show().get(0)) == (option.getIndex())) {
						rg.check(rb.getId());
						model.getSelected_Index_To_Show().clear();
					}
					if (model.getAnswerMap().containsKey(option.getIndex())) {
						rg.check(rb.getId());
					}
				}
			} else if (quiz_type.equalsIgnoreCase("MRQ")) {
				rg.setVisibility(View.GONE);
				ArrayList<OptionsVO> options = model.getOptionList();
				final ArrayList<OptionsVO> copyOptions = (ArrayList<OptionsVO>) options.clone();
				int size = model.getOptionList().size();
				for (int i = 0; i < size; i++) {
					if (i > 0) {
						View v5 = new View(QuizPagesActivity.this);
						RadioGroup.LayoutParams tv1param = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
								Utils.dpToPx(QuizPagesActivity.this, 1));
						v5.setLayoutParams(tv1param);
						v5.setBackgroundColor(getResources().getColor(R.color.bg_radio_mode_wise));
						ll.addView(v5);
					}
					final OptionsVO option = model.getOptionList().get(i);
					CheckBox chkbox = new CheckBox(QuizPagesActivity.this);
					String optiontext = option.get_O();
					String optionText = Utils.decodeUnicodeEscapes(optiontext);
					chkbox.setTextSize(18);
					chkbox.setTypeface(lightTypeface);
					chkbox.setTextColor(getResources().getColor(R.color.txt_mode_wise));
					chkbox.setText(optionText);
					chkbox.setBackgroundColor(getResources().getColor(R.color.white));
					ViewGroup.LayoutParams checkBoxParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					chkbox.setLayoutParams(checkBoxParams);
					chkbox.setPadding( Utils.dpToPx(QuizPagesActivity.this, 46),0,0,0);
					if (AppSession.getInstance().getCurrentContent().getType().equalsIgnoreCase("s")) {
						chkbox.setButtonDrawable(R.drawable.checkbox_selector_survey);
					} else if (AppSession.getInstance().getCurrentContent().getType().equalsIgnoreCase("q")) {
						chkbox.setButtonDrawable(R.drawable.checkbox_selector_quiz);
					}
					// A pending preselected index is moved into the answer map, and its first
					// matching entry is removed from the pending list, so it is applied only once.
					if (model.getSelected_Index_To_Show().contains(option.getIndex())) {

						if (!model.getAnswerMap().containsKey(option.getIndex())) {
							model.getAnswerMap().put(option.getIndex(), String.valueOf(option.getIndex() + 1));
						}
						for (int j = 0; j < AppSession.getInstance().getCurrentContent().getQuizList().get(position)
								.getSelected_Index_To_Show().size(); j++) {
							if (model.getSelected_Index_To_Show().get(j).intValue() == option.getIndex()) {
								model.getSelected_Index_To_Show().remove(j);
								break;
							}
						}
					}

					// The check state is set before the listener is attached, so restoring it does
					// not write back to the answer map.
					chkbox.setChecked(model.getAnswerMap().containsKey(option.getIndex()));
					ll.addView(chkbox);
					boolean isCorrect = false;
					// Same review marking as MCQ: saved positions are checked, and each box gets a
					// right or wrong icon by its text.
					if (showAnswers) {
						chkbox.setClickable(false);
						if (QueAnswerstolist.contains((i + 1))) {
							chkbox.setChecked(true);
						}
						for (String ans : correctOptionList) {
							if (ans.equals(option.get_O())) {
								isCorrect = true;
								break;
							}
						}
						// Setting drawable after the text
						Drawable img = null;
						if (isCorrect) {
							img = getResources().getDrawable(R.mipmap.img_right_answer);
							img.setBounds(0, 0, 24, 24);
						} else {
							img = getResources().getDrawable(R.mipmap.img_wrong_answer);
							img.setBounds(0, 0, 24, 24);
						}
						chkbox.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
					} else {
						// Checking adds the index with its 1-based number if missing, and
						// unchecking removes the index, so the map holds the checked options.
						chkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								if (isChecked) {
									if (!model.getAnswerMap().containsKey(option.getIndex())) {
										model.getAnswerMap().put(option.getIndex(),
												String.valueOf(option.getIndex() + 1));
									}
								} else {
									model.getAnswerMap().remove(option.getIndex());
								}
							}
						});
					}

				}
			} else if (quiz_type.equalsIgnoreCase("dropdown")) {
				ll.setVisibility(View.GONE);
				rg.setVisibility(View.GONE);
				Spinner spinner = (Spinner) pageView.findViewById(R.id.spinner);
				spinner.setVisibility(View.VISIBLE);
				// Spinner entries are the raw option texts in list order.
				String[] spinnerArray = new String[model.getOptionList().size()];
				for (int i = 0; i < model.getOptionList().size(); i++) {
					spinnerArray[i] = model.getOptionList().get(i).get_O();
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(QuizPagesActivity.this,
						android.R.layout.simple_spinner_dropdown_item, spinnerArray);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);

				// A selection replaces the map with that option's single entry unless that option
				// is already stored.
				spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						try {
							OptionsVO option = model.getOptionList().get(arg2);
							if (!model.getAnswerMap().containsKey(option.getIndex())) {
								model.getAnswerMap().clear();
								model.getAnswerMap().put(option.getIndex(), String.valueOf(option.getIndex() + 1));
							}
						} catch (Exception e) {
							Utils.logException(e, "onItemSelected", QuizPagesActivity.class.getSimpleName());
						}
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}

				});
				// Show the selected option
				if ((model.getAnswerMap()).size() == 1) {
					try {
						final Iterator<Integer> itr = (model.getAnswerMap()).keySet().iterator();
						int qvaluetoInt = 0;
						while (itr.hasNext()) {
							qvaluetoInt = itr.next();
						}
						spinner.setSelection(qvaluetoInt);
					} catch (Exception e) {
						Utils.logException(e, "instantiateItem", QuizPagesActivity.class.getSimpleName());
					}
				} else if ((model.getSelected_Index_To_Show().size()) > 0
						&& (model.getSelected_Index_To_Show().get(0)) >= 0) {
					spinner.setSelection((model.getSelected_Index_To_Show().get(0)));
					model.getSelected_Index_To_Show().clear();
				}

			} else if (quiz_type.equalsIgnoreCase("sub")) {
				rg.setVisibility(View.GONE);
				// Subjective answers live only in subAns, not in the answer map.
				EditText editText = new EditText(QuizPagesActivity.this);
				editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				editText.setHint(Html.fromHtml("<small><i>"+"Type your response..."+"</i></small>"));
				editText.setHintTextColor(getResources().getColor(R.color.txt_mode_wise));
				// Stored text is set before the watcher is added, so the restore does not fire it;
				// after that every edit replaces subAns.
				editText.setText(model.getSubAns());
				editText.setSingleLine(true);
				editText.setBackgroundColor(Color.WHITE);
				int padding = Utils.dpToPx(QuizPagesActivity.this, 5);
				padding = Utils.dpToPx(QuizPagesActivity.this, 10);
				editText.setPadding(padding, padding, padding, padding);
				editText.setTypeface(lightTypeface);
				final TextWatcher subtextWatcher = new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						model.setSubAns(s.toString());
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				};
				editText.addTextChangedListener(subtextWatcher);
				ll.addView(editText);
			} else if (quiz_type.equalsIgnoreCase("rating")) {
				ll.setVisibility(View.GONE);
				rg.setVisibility(View.GONE);
				ratingBar.setVisibility(View.VISIBLE);
				// The rating is stored under key 0 as a whole number, so 3.5 stars stores "3". It
				// is restored below by parsing that text, and a parse error leaves the bar at its
				// default.
				ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					@Override
					public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
						model.getAnswerMap().clear();
						model.getAnswerMap().put(0, String.valueOf((int) rating));
					}
				});
				if (model.getAnswerMap().size() > 0) {
					try {
						final int ratingValue = Integer.parseInt(model.getAnswerMap().get(0));
						ratingBar.setRating(ratingValue);
					} catch (Exception e) {
					}
				}
			}
			// The page must be added to the container before it is returned, because isViewFromObject matches
			// pages by identity with this same view.
			container.addView(pageView);
			return pageView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}
	}
}
