/*
 * Lets the user choose colleagues and groups to receive either a recommendation of a content item
 * or a pending upload to be shared. On create, a SearchTask posts a page request to the community
 * endpoint, and parseUserList adds each returned user to allUsers and a separate copy to
 * filteredUsers. RecommendAdapter then shows two fixed sections: the visible groups from the
 * session's group list and the filtered users. Typing in the search box hides groups that do not
 * match, cancels the running search and reloads users from index 0, while scrolling to the end of
 * the expanded user section fetches the next page of five. Ticks are held in selectedFuids,
 * selectedUsers and the checked flags on users and groups. onSendClicked requires at least one
 * tick, then SendTask either posts the recommendation with an optional note or queues the upload
 * with the combined recipient list.
 */
package com.cysaro.dronalite.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.dronalite.vo.GroupsVO;
import com.cysaro.dronalite.vo.UploadedVO;
import com.cysaro.dronalite.vo.UserListVO;
import com.cysaro.ijp.R;

import app.dialogs.GroupMemberPicker;
import app.download.UploadManager;
import app.image.ImageLoader;
import app.data.AppDatabase;
import app.model.SelectableItem;
import app.net.ApiClient;
import app.notification.AppSession;
import app.notification.NotificationHelper;
import app.ui.dialog.CustomDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendActivity extends AbstractAppPauseActivity implements View.OnClickListener{

	/**
	 * Hidden when each search starts and shown again when a search finishes with a null response
	 * and no users.
	 */
	public TextView statsText;
	public RelativeLayout fullScreenLayout;
	/**
	 * Collects every user parsed from every page. The shown code only ever adds to it. Each
	 * entry's actualIndex is its position here, and the group editor and the send step read its
	 * checked flags.
	 */
	public ArrayList<UserListVO> allUsers=new ArrayList<UserListVO>();
	/**
	 * Holds the copies shown in the user section. It is cleared on every change to the search text
	 * and by any page parsed with clear set, and its size is the start index of the next page
	 * request.
	 */
	public ArrayList<UserListVO> filteredUsers=new ArrayList<UserListVO>();
	/**
	 * Fuids ticked in the user section. Rows recompute their checked state from this list on every
	 * bind, so a tick survives scrolling and reloads.
	 */
	public ArrayList<String> selectedFuids=new ArrayList<String>();
	/**
	 * A value of -1 means the server has not sent a count yet. Paging stays off while it is -1 or
	 * not greater than filteredUsers.size(), and every text change resets it to -1.
	 */
	public long totalUserCount=-1;
	/**
	 * Users whose row is or was bound as checked. handleBack returns this list as the activity
	 * result.
	 */
	public ArrayList<UserListVO> selectedUsers=new ArrayList<UserListVO>();
	public Button sendButton;
	public ExpandableListView listView;
	public RecommendAdapter adapter;
	public Button clearButton;
	public ImageView backButton;
	/**
	 * Fuids preselected by the caller, parsed from a bracketed comma string: "[a, b]" becomes "a"
	 * and " b", and each part is trimmed only when it is compared.
	 */
	public String[] filledChoices;
	public Typeface typeface;
	public String cid;
	/**
	 * Device id used to look up the channel value sent with every request.
	 */
	public String channelId;
	public LinearLayout footerLayout;
	/**
	 * Set while a page request is in flight so the scroll listener does not start a second one.
	 */
	public boolean loadingMore;
	public GroupMemberPicker groupPicker;
	/**
	 * Backs the header select-all boxes. Unhiding any group in applyGroupFilter resets the group
	 * flag.
	 */
	public boolean allGroupsChecked;
	public boolean allUsersChecked;
	public EditText searchText;
	/**
	 * The most recent search. Older ones are only flagged as cancelled, and their results are then
	 * dropped.
	 */
	public SearchTask searchTask;
	public SharedPreferences prefs;
	public ImageLoader imageLoader;
	/**
	 * JSON of a pending upload passed in by the caller. When it is present the screen shares that
	 * upload; otherwise it recommends the item named by cid.
	 */
	public String contentDetails;
	/**
	 * Intent extras are read before bindViews because bindViews uses contentDetails to pick the
	 * share labels. bindViews must also run before the first SearchTask, whose onPreExecute
	 * touches statsText and footerLayout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSession.getInstance().getMetaVO().getApplicationVO();
		// Phones are locked to portrait; devices that set the isTablet resource may rotate.
		if(!getResources().getBoolean(R.bool.isTablet))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		channelId=AppSession.getInstance().getDeviceId(this);
		if(getIntent().getExtras() != null){
			cid=getIntent().getExtras().getString("cid");
			if(getIntent().getExtras().containsKey("contentdetails"))
				contentDetails =getIntent().getExtras().getString("contentdetails");
			if(getIntent().getExtras().containsKey("filledChoices"))
				filledChoices=getIntent().getExtras().getString("filledChoices").replace("[", "").replace("]", "").split(",");
		}
		setContentView(R.layout.recommendnewwlayout);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		new ImageLoader(this);
		typeface=Typeface.createFromAsset(getAssets(),
		"Montserrat_Regular.ttf");
		bindViews();
		// Set before the first request so that an early scroll event cannot start a second page
		// while the first is still loading.
		loadingMore=true;
		// The first page uses an empty key, starts at 0 with a page size of 5, appends without
		// clearing, and shows a modal progress dialog instead of the footer spinner.
		searchTask=new SearchTask(this,"",0,5,false,true);
		searchTask.execute("");
	}
	/**
	 * Fetches one page of users for a search key in the background. onPostExecute parses the page
	 * and updates the list, unless a newer search has marked this task cancelled in the meantime.
	 */
	public class SearchTask extends AsyncTask<String, String, String> {

		public ApiClient apiClient;
		public int startIndex;
		public int pageSize;
		public boolean clearList;
		public Dialog progressDialog;
		public Activity activity;
		public String searchKey;
		public boolean cancelled;
		public boolean showDialog;
		public JSONObject userListJSON;
		public SearchTask(Context context,String searchKey,int startIndex
				,int pageSize,boolean clearList,boolean showDialog){
			this.activity=(Activity) context;
			apiClient = new ApiClient(context);
			progressDialog=new Dialog(context);
			this.searchKey=searchKey;
			this.startIndex=startIndex;
			this.pageSize=pageSize;
			this.clearList=clearList;
			this.showDialog=showDialog;
		}
		@Override
		public void onPreExecute() {
			if(showDialog){
				progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
						0xFF000000);
				progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				progressDialog.setCancelable(false);
				ProgressBar pbar=new ProgressBar(activity);
				progressDialog.setContentView(pbar);
				progressDialog.show();
			}else{
				footerLayout.setVisibility(View.VISIBLE);
			}
			if(statsText.getVisibility() == View.VISIBLE)
				statsText.setVisibility(View.GONE);
		}
		@Override
		public String doInBackground(String... url) {
			if (apiClient == null)
				apiClient = new ApiClient(activity);
			String responseJSON = null;
			JSONArray requestArray = null;
			try {
				JSONObject jo_data = new JSONObject();
				jo_data.put("uid", AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(getApplicationContext())));
				jo_data.put("list_type", "recommend");
				jo_data.put("start_index",startIndex+"");
				jo_data.put("page_size",pageSize+"");
				jo_data.put("search_key",searchKey);
				
				JSONObject jo = new JSONObject();
				jo.put("data", jo_data);
				jo.put("type", "getUserListNew");
				jo.put("channel", AppDatabase.getInstance().getChannelId(channelId,activity));
				requestArray = new JSONArray();
				requestArray.put(0, jo);
			} catch (JSONException e) {
				Utils.logException(e, "", "");
			}
			if (requestArray != null) {
				// The request body is the single object without the surrounding array brackets
				String jsonData = requestArray.toString().substring(requestArray.toString().indexOf("[") + 1, requestArray.toString()
						.lastIndexOf("]"));
				if (Utils.isSeamlessDataAllowed(activity)) {
					try {
						String response = apiClient.postRequest(jsonData,"Community.aspx",276).toString();
						JSONObject jsonObject = new JSONObject(response);
						// Checked only after the network call returns, so a page that arrives
						// after a newer search started is neither stored nor parsed.
						if(cancelled)
							responseJSON="stop";
						else{
							if (jsonObject.has("user_list")) {
								userListJSON=jsonObject;
							} else if (jsonObject.has("resp")) {
								// Returning here leaves userListJSON null, so onPostExecute parses
								// nothing and goes straight to the message mapping.
								return jsonObject.getString("resp");
							}
							responseJSON = response;
						}
					} catch (Exception e) {
						Utils.logException(e, "", "");
					}
				} else
					responseJSON = "offline";
			}
			return responseJSON;
		}
		@Override
		public void onPostExecute(String responseJSON) {
			if(showDialog)
				progressDialog.dismiss();
			// Parsing happens before the top-activity check, so the lists fill even when another
			// screen is in front.
			if(!cancelled && userListJSON != null)
				parseUserList(userListJSON,clearList);
			// The UI is updated only while this activity is still the current one according to
			// Utils.getTopActivityName.
			if ((Utils.getTopActivityName(activity)).equalsIgnoreCase(RecommendActivity.this.getClass().getName())){
				// loadingMore is cleared only inside this branch, so a page that finishes while
				// another activity is on top leaves paging blocked.
				loadingMore=false;
				if(!cancelled){
					if (filteredUsers.size() > 0) {
						sendButton.setVisibility(View.VISIBLE);
						// Each page that leaves users in the filtered list builds a new picker
						// over the current allUsers and attaches it hidden.
						createGroupEditor();
						// The adapter is created on the first page with users; later pages only
						// notify it, and getChildrenCount rebuilds its cached rows.
						if (listView.getAdapter() == null) {
							adapter = new RecommendAdapter(RecommendActivity.this);
							listView.setAdapter(adapter);
						} else {
							adapter.notifyDataSetChanged();
						}
					}else{
						// Messages appear only for the unfiltered list. For example, a response of
						// "2" with an empty key shows the view-disallowed notice, while a typed
						// search that finds nobody shows none.
						if(responseJSON != null && searchKey.length() == 0){
							if(responseJSON.equalsIgnoreCase("2")){
								NotificationHelper.handleNotification(activity, getResources().getString(R.string.systemmessage), getResources()
										.getString(R.string.view_user_disallowed), 11,0,false,"");
							}else if(responseJSON.equalsIgnoreCase("timedout"))
								NotificationHelper.handleNotification(activity, getResources()
										.getString(R.string.systemmessage),
										getResources().getString(R.string.connection_timeout_exception),
										11,0,false,"");
							else if (responseJSON.equalsIgnoreCase("wrongsettings"))
								NotificationHelper.handleNotification(activity, getResources()
										.getString(R.string.server_connection_error),
										getResources().getString(R.string.wrongproxysettings),
										16,0,false,"");
							else if (responseJSON.equalsIgnoreCase("offline"))
								NotificationHelper.handleNotification(activity, getResources()
										.getString(R.string.systemmessage),
										getResources().getString(R.string.no_connectivity),
										11,0,false,"");
							else
								NotificationHelper.handleNotification(activity, getResources()
										.getString(R.string.systemmessage),
										getResources().getString(R.string.no_usersfor_recommendation),
										11,0,false,"");
						}else if (responseJSON == null)
							statsText.setVisibility(View.VISIBLE);
					}
				}
				// The footer spinner is hidden only while this activity is on top.
				footerLayout.setVisibility(View.GONE);
			}
		}
		/**
		 * Called by a newer search or page request. The flag is read on the background thread
		 * after the network call and again in onPostExecute.
		 */
		public void setCancelled(boolean cancelled){
			this.cancelled=cancelled;
		}
	}
	/**
	 * Builds a picker over allUsers (the entries syncCheckedUsers marks) and adds it hidden, so the
	 * edit icons can show it later.
	 */
	public final void createGroupEditor(){
		groupPicker=new GroupMemberPicker(this,allUsers);
		groupPicker.inflateView(R.layout.addgroupslayout);
		fullScreenLayout.addView(groupPicker.getRootView());
		groupPicker.getRootView().setVisibility(View.GONE);
	}
	/**
	 * Both the back icon and the system back key come here. A visible group editor is closed
	 * first; otherwise selectedUsers is returned under a fixed extra key with RESULT_OK.
	 */
	public final void handleBack(){
		if(groupPicker != null && groupPicker.getRootView().getVisibility() == View.VISIBLE)
			hideGroupEditor();
		else{
			Intent intent=new Intent();
			intent.putParcelableArrayListExtra("com.drona.EditedResults", selectedUsers);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	public void hideGroupEditor(){
		// The editor's member marks are cleared, so a closed editor leaves no user chosen.
		for(int index=0;index < allUsers.size();index++)
			allUsers.get(index).setChecked(false);
		groupPicker.getRootView().setVisibility(View.GONE);
	}

	/**
	 * Must run after setContentView and after typeface is loaded, because it looks up the views
	 * and applies that typeface to them.
	 */
	public final void bindViews() {
		searchText=(EditText) findViewById(R.id.searchtext);
		clearButton=(Button) findViewById(R.id.clear);
		backButton=(ImageView) findViewById(R.id.back);
		TextView categoryName=(TextView) findViewById(R.id.categoryname);
		listView=(ExpandableListView) findViewById(R.id.listView);
		sendButton = (Button) findViewById(R.id.send);
		RelativeLayout topBar=(RelativeLayout) findViewById(R.id.topBar);
		fullScreenLayout=(RelativeLayout) findViewById(R.id.fullScreen);
		statsText=(TextView) findViewById(R.id.contentStats);
		Utils.setLayoutHeightFraction(topBar, this);
		backButton.setScaleType(ImageView.ScaleType.FIT_START);
		categoryName.setTypeface(typeface);
		sendButton.setTypeface(typeface);
		statsText.setTypeface(typeface);
		categoryName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				AppSession.getInstance().getHeaderTextSize());
		searchText.setHint(getResources().getString(R.string.search_users));
		backButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// The search in flight is only flagged, not stopped, so its response is dropped
				// when it arrives.
				if(searchTask != null)
					searchTask.setCancelled(true);
				// Clearing filteredUsers first makes the new request start at index 0. The group
				// filter runs on the same text so both sections narrow together.
				filteredUsers.clear();
				final String userInput = searchText.getEditableText().toString();
				applyGroupFilter(userInput);
				// A reset count blocks scroll paging until the new search returns its
				// result_count.
				totalUserCount=-1;
				if(listView.getExpandableListAdapter() != null)
					((RecommendAdapter) listView.getExpandableListAdapter()).notifyDataSetChanged();
				// Passes clearList so the new page replaces any rows appended meanwhile, and
				// showDialog false so only the footer spinner shows.
				searchTask=new SearchTask(RecommendActivity.this,userInput,filteredUsers.size(),5,true,false);
				searchTask.execute();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		// The footer holds the spinner shown during background page loads; SearchTask toggles its
		// visibility.
		footerLayout=new LinearLayout(this);
		AbsListView.LayoutParams layoutParams=new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT,Gravity.CENTER);
		footerLayout.setLayoutParams(layoutParams);
		ProgressBar pBar=new ProgressBar(this);
		footerLayout.addView(pBar);
		listView.addFooterView(footerLayout);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// True when the last row is on screen; for example, first visible 3 plus 4 visible
				// equals 7 total rows.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					if(!loadingMore && totalUserCount > filteredUsers.size()){
						// Paging needs the user section, group 1, to be expanded and the total
						// count to be known.
						if(listView.isGroupExpanded(1) && totalUserCount != -1){
							loadingMore=true;
							if(searchTask != null)
								searchTask.setCancelled(true);
							// Starts at the current filtered size, so after two pages of five the
							// request asks from index 10, and clearList false appends the new
							// rows.
							searchTask=new SearchTask(RecommendActivity.this,searchText.getEditableText().toString(),filteredUsers.size(),5,false,false);
							searchTask.execute();
						}
					}
				}
			}
		});
		// Share mode relabels the header and the send button.
		if(contentDetails != null){
			categoryName.setText(getResources().getString(R.string.share_with_user));
			sendButton.setText(getResources().getString(R.string.share));
		}
	}
	/**
	 * result_count is optional; if it is absent or not a number, the earlier total is kept. With
	 * clear set, filteredUsers is emptied but allUsers keeps growing.
	 */
	public final void parseUserList(JSONObject jsonObject,boolean clear){
		JSONArray list;
		try {
			list = jsonObject.getJSONArray("user_list");
			String resultCount = jsonObject.optString("result_count");
			if (resultCount != null && resultCount.length() > 0) {
				try {
					totalUserCount = Long.parseLong(resultCount);
				} catch (Exception e) {
					System.out.println(e.toString());
				}
			}
			if (list != null) {
				if(clear)
					filteredUsers.clear();
				for (int count = 0; count < list.length(); count++) {
					JSONObject jo = (JSONObject) list.get(count);
					UserListVO userListVO = new UserListVO();
					userListVO.setDesignation(jo.optString("designation"));
					userListVO.setName(jo.optString("name"));
					userListVO.setFuid(jo.optString("fuid"));
					userListVO.setLastActivityTime(jo.optString("last_activity_time"));
					// The index is taken before the add, so when allUsers already holds 10 users
					// the new one gets 10, and its copy in filteredUsers carries the same value.
					userListVO.setActualIndex(allUsers.size());
					String isRecommendationAllowed=jo.optString("is_recommend_allowed");
					// Only the exact value "0", in any case, calls setRecommendongAllowed(false);
					// that disables the row's checkbox when it is bound.
					if(isRecommendationAllowed != null && isRecommendationAllowed.equalsIgnoreCase("0"))
						userListVO.setRecommendongAllowed(false);
					allUsers.add(userListVO);
					// The filtered list holds a separate object, so checked flags set on rows in
					// the user section do not reach the matching allUsers entry.
					UserListVO clone=new UserListVO();
					clone.setDesignation(userListVO.getDesignation());
					clone.setName(userListVO.getName());
					clone.setFuid(userListVO.getFuid());
					clone.setLastActivityTime(userListVO.getLastActivityTime());
					clone.setRecommendongAllowed(userListVO.isRecommendongAllowed());
					clone.setActualIndex(userListVO.getActualIndex());
					filteredUsers.add(clone);
				}
			}
		} catch (JSONException e) {
			// A malformed entry ends the loop, and users parsed before it stay in both lists.
			Utils.logException(e, "", "");
		}
	}
	/**
	 * Shows two fixed sections: 0 for groups and 1 for users. The child lists are rebuilt from the
	 * hide flags every time getChildrenCount is called.
	 */
	public class RecommendAdapter extends BaseExpandableListAdapter{
		public ArrayList<UserListVO> visibleUsers;
		public ArrayList<GroupsVO> visibleGroups;
		public LayoutInflater inflater;
		public Context context;
		public RecommendAdapter(Context context){
			inflater=LayoutInflater.from(context);
			// Assigns the activity's imageLoader field rather than a field of the adapter.
			imageLoader=new ImageLoader(context);
			this.context=context;
		}
		/**
		 * Marks each allUsers entry checked exactly when its fuid matches, ignoring case, a fuid
		 * in the given list. An empty list therefore clears every mark.
		 */
		public void syncCheckedUsers(ArrayList<UserListVO> users){
			for(int index=0;index < allUsers.size();index++){
				allUsers.get(index).setChecked(false);
				for(int jindex=0;jindex < users.size();jindex++){
					if(users.get(jindex).getFuid().equalsIgnoreCase(allUsers.get(index).getFuid()))
						allUsers.get(index).setChecked(true);
				}
			}
		}
		/**
		 * Toggles the fuid, so calling it twice for the same fuid restores the list. Callers
		 * compare against the checkbox state first.
		 */
		public void toggleFuid(String fuid){
			if(selectedFuids.contains(fuid))
				selectedFuids.remove(fuid);
			else
				selectedFuids.add(fuid);
		}
		public final void toggleGroup(int groupPosition) {
			if (listView.isGroupExpanded(groupPosition))
				listView.collapseGroup(groupPosition);
			else
				listView.expandGroup(groupPosition);
		}
		@Override
		public int getGroupCount() {
			return 2;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if(groupPosition == 0)
				return updateVisibleGroups(AppSession.getInstance().getMetaVO().getApplicationVO().getGroupList());
			else
				return updateVisibleUsers(filteredUsers);
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			if(groupPosition == 0)
				return visibleGroups.get(childPosition);
			else
				return visibleUsers.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View view=inflater.inflate(R.layout.parentrecommendlayout, parent,false);
			TextView name = (TextView) view.findViewById(R.id.title);
			CheckBox nc_check=(CheckBox) view.findViewById(R.id.check);
			CheckBox checkAll=(CheckBox) view.findViewById(R.id.checkall);
			checkAll.setVisibility(View.GONE);
			ImageView edit=(ImageView) view.findViewById(R.id.edit);
			view.setBackgroundColor(Color.parseColor("#018cc8"));
			name.setTextColor(Color.WHITE);
			// On hdpi screens the unused checkbox keeps its space as INVISIBLE, which keeps the
			// title aligned; other densities remove it.
			if(Utils.getDensityBucket(RecommendActivity.this).equalsIgnoreCase("hdpi"))
				nc_check.setVisibility(View.INVISIBLE);
			else
				nc_check.setVisibility(View.GONE);
			name.setTypeface(typeface);
			checkAll.setTypeface(typeface);
			name.setPadding(50, 0, 0, 0);
			checkAll.setVisibility(View.GONE);
			if (groupPosition == 0){
				if(allGroupsChecked)
					checkAll.setChecked(true);
				// Before the cache exists, the count comes from getChildrenCount, which also fills
				// the cache.
				if(visibleGroups == null)
					name.setText(getResources().getString(R.string.groups)+"("+getChildrenCount(groupPosition)+")");
				else
					name.setText(getResources().getString(R.string.groups)+"("+visibleGroups.size()+")");
			}else{
				if(allUsersChecked)
					checkAll.setChecked(true);
				edit.setVisibility(View.INVISIBLE);
				// The header shows "Users" without a number until the server has sent a count.
				if(totalUserCount == -1)
					name.setText(getResources().getString(R.string.users));
				else
					name.setText(getResources().getString(R.string.users)+"("+totalUserCount+")");
				// The user section is expanded whenever its header binds, which the scroll
				// listener relies on before it loads another page.
				listView.expandGroup(1);
			}
			edit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the editor for a new group: all member marks are cleared, an empty
					// GroupsVO is loaded, and the name and button label are reset.
					syncCheckedUsers(new ArrayList<>());
					groupPicker.setGroup(new GroupsVO());
					((EditText) groupPicker.getRootView().findViewById(R.id.groupname)).setText("");
					((Button) groupPicker.getRootView().findViewById(R.id.type)).setText(context.getResources().getString(R.string.create_group));
					((BaseAdapter) ((ListView) groupPicker.getRootView().findViewById(R.id.listView)).getAdapter()).notifyDataSetChanged();
					groupPicker.getRootView().setVisibility(View.VISIBLE);
				}
			});
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toggleGroup(groupPosition);
				}
			});
			
			name.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toggleGroup(groupPosition);
				}
			});
			checkAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
					// Ticks or unticks every visible row of the section. The flag check stops a
					// programmatic change from repeating the same pass.
					if(groupPosition == 1){//This is Users tab
						if(checked && !allUsersChecked){
							allUsersChecked=true;
							for(int index=0;index < visibleUsers.size();index++){
								visibleUsers.get(index).setChecked(true);
								notifyDataSetChanged();
							}
						}else if(allUsersChecked){
							allUsersChecked=false;
							for(int index=0;index < visibleUsers.size();index++){
								visibleUsers.get(index).setChecked(false);
								notifyDataSetChanged();
							}
						}
					}else{
						if(checked && !allGroupsChecked){
							allGroupsChecked=true;
							for(int index=0;index < visibleGroups.size();index++){
								visibleGroups.get(index).setChecked(true);
								notifyDataSetChanged();
							}
						}else if(allGroupsChecked){
							allGroupsChecked=false;
							for(int index=0;index < visibleGroups.size();index++){
								visibleGroups.get(index).setChecked(false);
								notifyDataSetChanged();
							}
						}
					}
				}
			});
			return view;
		}

	    /**
	     * refreshAdapters nulls both caches so the next getChildrenCount rebuilds them from the
	     * current hide flags.
	     */
	    public void clearGroupCache(){
	    	visibleGroups=null;
	    }
	    public void clearUserCache(){
	    	visibleUsers=null;
	    }
		/**
		 * Reuses the cached list and keeps only groups that are not hidden; for example, four
		 * groups with one hidden give a count of 3.
		 */
		public final int updateVisibleGroups(ArrayList<GroupsVO> groupsList) {
			if(visibleGroups == null)
				visibleGroups=new ArrayList<>();
		    visibleGroups.clear();
			int count=groupsList.size();
		    for(int index=0;index < count;index++){
		    	GroupsVO groupVO=groupsList.get(index);
		    	if(!groupVO.isHide())
		    		visibleGroups.add(groupVO);
		    }
			return visibleGroups.size();
		}
		/**
		 * Keeps only users that are not hidden, in their current order; an empty list gives 0
		 * rows.
		 */
		public final int updateVisibleUsers(ArrayList<UserListVO> userList){
			if(visibleUsers == null)
				visibleUsers=new ArrayList<>();
			visibleUsers.clear();
			int length=userList.size();
			for(int index=0;index < length;index++){
				UserListVO userVO=userList.get(index);
				if(!userVO.isHide())
				    visibleUsers.add(userVO);
			}
			return visibleUsers.size();
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// The item is a GroupsVO in section 0 and a UserListVO in section 1; both are handled
			// through the SelectableItem type.
			final SelectableItem item=(SelectableItem)getChild(groupPosition, childPosition);
			View view=inflater.inflate(R.layout.parentrecommendlayout, parent,false);
			TextView name = (TextView) view.findViewById(R.id.title);
			final CheckBox check=(CheckBox) view.findViewById(R.id.check);
			ImageView edit=(ImageView) view.findViewById(R.id.edit);
			name.setTypeface(typeface);
			if(groupPosition == 0)
				edit.setVisibility(View.VISIBLE);
			else
				edit.setVisibility(View.GONE);
			// Users the server disallows get a disabled box, and their checked state is neither
			// restored nor added to selectedUsers.
			if(groupPosition == 1 && !((UserListVO) item).isRecommendongAllowed())
				check.setEnabled(false);
			else{
				// A user row's checked state is recomputed on every bind from selectedFuids and
				// filledChoices. When neither lists the fuid, the row binds as unchecked.
				if(item instanceof UserListVO){
					UserListVO userListVO=(UserListVO) item;
					userListVO.getFuid();
					Boolean checked=groupPosition == 1 && selectedFuids.contains(userListVO.getFuid());
					if(filledChoices != null){
						for(int index=0;index < filledChoices.length;index++)
							if(filledChoices[index].trim().equals(userListVO.getFuid()))
								checked=true;
					}
					item.setChecked(checked);
				}
				// A row bound as checked is added to selectedUsers once; the contains check
				// prevents duplicates when the row binds again.
				if(item.isChecked()){
					check.setChecked(true);
					if(!selectedUsers.contains((UserListVO)item))
						selectedUsers.add((UserListVO)item);
				}else
					check.setChecked(false);
			}
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
					// The listener is attached after the initial setChecked above, so restoring
					// state during binding does not flip selectedFuids. Each later change,
					// including one made through the name click, makes selectedFuids match it.
					if(item instanceof UserListVO && checked != selectedFuids.contains(((UserListVO) item).getFuid()))
						toggleFuid(((UserListVO) item).getFuid());
					// The item flag and selectedUsers are kept in step with the box, so a later
					// rebind and the returned result agree with it.
					if(checked){
						item.setChecked(true);
						if(!selectedUsers.contains((UserListVO)item))
							selectedUsers.add((UserListVO)item);
					}else{
						item.setChecked(false);
						if(selectedUsers.contains((UserListVO)item))
							selectedUsers.remove((UserListVO)item);
					}
				}
			});
			name.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clicking the name of a disabled row does nothing. Otherwise it flips the
					// box, which also runs the change listener above.
					if(!check.isEnabled())
						return;
					if(!item.isChecked()){
						check.setChecked(true);
						if(!selectedUsers.contains((UserListVO) item))
							selectedUsers.add((UserListVO) item);
					}else{
						check.setChecked(false);
						if(selectedUsers.contains((UserListVO) item))
							selectedUsers.remove((UserListVO) item);
					}
				}
			});
			edit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Loads the clicked group into the editor and marks its current members in
					// allUsers, so the picker opens with them ticked.
					GroupsVO groupVO=(GroupsVO) item;
					groupPicker.setGroup(groupVO);
					syncCheckedUsers(groupVO.getUsersOfGroup());
					((EditText) groupPicker.getRootView().findViewById(R.id.groupname)).setText(groupVO.getName());
					((Button) groupPicker.getRootView().findViewById(R.id.type)).setText(context.getResources().getString(R.string.edit_group));
					((BaseAdapter)((ListView) groupPicker.getRootView().findViewById(R.id.listView)).getAdapter()).notifyDataSetChanged();
					groupPicker.getRootView().setVisibility(View.VISIBLE);
				}
			});
			name.setText(item.getName());
			return view;
		}
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) 
		{
		case R.id.back:
			handleBack();
			break;
		case R.id.clear:
			searchText.setText("");
			break;
		case R.id.send:
			onSendClicked();
			break;

		default:
			break;
		}
	}
	public void refreshAdapters(){
		// Does nothing until the first page with users has created the adapter.
		if(listView.getExpandableListAdapter() == null)
			return;
		((RecommendAdapter) listView.getExpandableListAdapter()).clearGroupCache();
		((RecommendAdapter) listView.getExpandableListAdapter()).clearUserCache();
		((RecommendAdapter) listView.getExpandableListAdapter()).notifyDataSetChanged();
	}
	/**
	 * Matches the text as a literal, case-insensitive substring of each group name; for example,
	 * "sa" keeps "Sales". Empty input shows every group, and the list refreshes only when some
	 * hide flag changed.
	 */
	public final void applyGroupFilter(String input){
		Boolean changesHappenedOnUsers=false;
		AppVO appVO=AppSession.getInstance().getMetaVO().getApplicationVO();
		ArrayList<GroupsVO> ugcGroupsList=appVO.getGroupList();
		for(int index=0;index < ugcGroupsList.size();index++){
			GroupsVO groupVO=ugcGroupsList.get(index);
			Pattern pattern = Pattern.compile(Pattern.quote(input),
					Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(groupVO.getName());
			if(matcher.find() || input.equalsIgnoreCase("")){
				if(groupVO.isHide()){
					groupVO.setHide(false);
					changesHappenedOnUsers=true;
					if(allGroupsChecked)
						allGroupsChecked=false;
				}
			}else{
				if(!groupVO.isHide()){
					groupVO.setHide(true);
					changesHappenedOnUsers=true;
				}
			}
		}
		if(changesHappenedOnUsers)
			refreshAdapters();
	}
	/**
	 * Users count as present when any allUsers entry is checked or selectedFuids is not empty;
	 * groups count when any group in the session list is checked. With neither, a notice is shown
	 * and nothing is sent.
	 */
	public final void onSendClicked(){
		Boolean usersPresent=false;
		Boolean groupsPresent=false;
		for(int index=0;index < allUsers.size();index++)
			if(allUsers.get(index).isChecked()){
				usersPresent=true;
				break;
			}
		if(selectedFuids.size() > 0)
			usersPresent=true;
		AppVO appVO=AppSession.getInstance().getMetaVO().getApplicationVO();
		ArrayList<GroupsVO> ugcGroupsList=appVO.getGroupList();
		for(int index=0;index < ugcGroupsList.size();index++){
			GroupsVO groupVO=ugcGroupsList.get(index);
			if(groupVO.isChecked()){
				groupsPresent=true;
				break;
			}
		}
		if(!groupsPresent && !usersPresent){
			NotificationHelper.handleNotification(this, getResources().getString(R.string.systemmessage),
					getResources().getString(R.string.not_selected_any_answer),11,0,false,"");
			return;
		}
		if(contentDetails == null){
			String title = getResources().getString(R.string.add_note_message);
			String caption = getResources().getString(R.string.add_note);
			String positiveBtnText = getResources().getString(R.string.send);
			String nagativeBtnext = getResources().getString(R.string.cancel);
			showAddNoteDialog(title, caption,positiveBtnText, nagativeBtnext);
		}else
			new SendTask(this).execute("");
	}
	
	/**
	 * Sends the selection. Recommend mode posts it with the note, and share mode queues the
	 * pending upload with its share list. The progress dialog exists only in recommend mode, and
	 * onPreExecute and onPostExecute test the same condition.
	 */
	public class SendTask extends AsyncTask<String, String, String> {
		public Dialog progressDialog;
		public Activity activity;
		public ApiClient apiClient;

		public SendTask(Context context) {
			this.activity = (Activity) context;
			this.apiClient = new ApiClient(context);
			if(contentDetails == null)
				this.progressDialog = new Dialog(context);
		}

		@Override
		public void onPreExecute() {
			if(contentDetails == null){
				progressDialog.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
						0xFF000000);
				progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				progressDialog.setCancelable(false);
				ProgressBar pbar = new ProgressBar(activity);
				progressDialog.setContentView(pbar);
				progressDialog.show();
			}
		}

		@Override
		public String doInBackground(String... message) {
			if (apiClient == null)
				apiClient = new ApiClient(activity);
			// "offline" is kept when data use is not allowed; each mode resets the result to null
			// before its work.
			String result = "offline";
			if (Utils.isSeamlessDataAllowed(activity)) {
				if(contentDetails == null){
					result = null;
					try {
						JSONObject jo_data=new JSONObject();
						jo_data.put("uid",AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(getApplicationContext())));
						jo_data.put("cid",cid);
						jo_data.put("user_message",message[0]);
						JSONArray fuidList=new JSONArray();
						addSelectedFuids(fuidList);
						jo_data.accumulate("fuid_list", fuidList);				
						JSONObject jo = new JSONObject();
						jo.put("data", jo_data);
						jo.put("type", "recommendContent");
						jo.put("channel", AppDatabase.getInstance().getChannelId(channelId,activity));
						JSONArray requestArray = new JSONArray();
						requestArray.put(0, jo);
						// The request body is the single object with the array brackets stripped,
						// built the same way as in SearchTask.
						String jsonData = requestArray.toString().substring(requestArray.toString().indexOf("[") + 1, requestArray.toString()
								.lastIndexOf("]"));
							result = apiClient.postRequest( jsonData, "Community.aspx",276).toString();
							// The raw response is stored before this parse, so a non-JSON reply
							// such as "timedout" stays in result and onPostExecute maps it in its
							// catch block.
							jo = new JSONObject(result);
							result = jo.toString();
						} catch (Exception e) {
							Utils.logException(e, "", "");
						}
				}else{
					// In this mode result stays null, even after a successful queue, so
					// onPostExecute shows nothing for it.
					result = null;
					try {
						String ts = new SimpleDateFormat("yy-MM-dd_hh-mm-ss").format(new Date());
						String uploadLocalPath = getIntent().getExtras().getString("filepath");
						// Takes the text after the last slash; for example, "/sdcard/a/pic.jpg"
						// gives "pic.jpg".
						String selectedContentName = uploadLocalPath.substring(uploadLocalPath.lastIndexOf("/") + 1, uploadLocalPath.length());
						JSONObject jsonObject = new JSONObject(contentDetails);
						String operationType = jsonObject.optString("type");
						JSONObject data = jsonObject.getJSONObject("data");
						String contentType = data.optString("content_type");
						
						data.put("share_message", message[0]);
						JSONArray userList=new JSONArray();
						addSelectedFuids(userList);
						data.put("user_list", userList);
						JSONArray upload_ids=null;
						String uploadedFileId="";
						// Upload ids take the form name__timestamp__suffix. createContent sends
						// one id string, and createGalleryContent sends an array with one object
						// holding that id and an empty caption. Other types send no upload_id, and
						// the id stays empty.
						if (operationType.equalsIgnoreCase("createContent")) {
							uploadedFileId=selectedContentName + "__" + ts
									+ "__" + AppSession.getInstance().getUniqueSuffix();
							data.put("upload_id", uploadedFileId);
						}else if (operationType.equalsIgnoreCase("createGalleryContent")) {
							int mediaCount = 1;
							upload_ids=new JSONArray();
							JSONObject uploadedItem=new JSONObject();
							for(int index=0;index < mediaCount;index++){
								uploadedFileId=selectedContentName + "__" + ts + "__" + AppSession.getInstance().getUniqueSuffix();
								uploadedItem.put("id",uploadedFileId);
								uploadedItem.put("caption","");
								upload_ids.put(uploadedItem);
							}
							data.put("upload_id", upload_ids);
						}
						// Only an existing file is saved as an uploading item, submitted to the
						// upload manager and followed by the download manager screen. A missing
						// file only produces the deleted-content notice.
						if(new File(uploadLocalPath).exists()){
							UploadedVO uploadedvo=new UploadedVO();
							uploadedvo.setBytes(0L);
							uploadedvo.setCid(uploadedFileId);
							uploadedvo.setUploading(true);
							uploadedvo.setType(contentType);
							uploadedvo.setFilePath(uploadLocalPath);
							uploadedvo.setJsonObject(jsonObject.toString());
							AppDatabase.getInstance().saveUploadedItem(uploadedvo);
							UploadManager uploadManager=new UploadManager(RecommendActivity.this);
							if(AppDatabase.getInstance().isWifiOnly(AppSession.getInstance().getDeviceId(RecommendActivity.this)))
								uploadManager.submit(null,uploadedvo.getCid(), uploadedvo.getPercentage(), "https://api.content-service.example/interface/v3/interface/MultipartUpload.aspx",uploadedvo);
							else
								uploadManager.submit(null,uploadedvo.getCid(), uploadedvo.getPercentage(), "https://api.content-service.example/interface/v3/interface/MultipartUpload.aspx",uploadedvo);
							Intent intent = new Intent(RecommendActivity.this, DownloadManagerActivity.class);
							Bundle bundle=new Bundle();
							bundle.putString("type","upload_combined_all");
							bundle.putBoolean("notification",true);
					    	intent.putExtra("bundle",bundle);
					    	Utils.startActivityAndMaybeFinish(RecommendActivity.this,intent,true);
						}else{
							NotificationHelper.handleNotification(activity, getResources().getString(R.string.systemmessage),
									getResources().getString(R.string.content_deleted_by_user),11,0,false,"");
						}
					} catch (Exception e) {
						Utils.logException(e, "", "");
					}
				}
			}
			return result;
		}

		/**
		 * Builds the union of recipients in a fixed order: members of checked groups, then checked
		 * allUsers entries, then selectedFuids, skipping exact repeats. For example, group members
		 * a and b, checked user b and selected c give [a, b, c].
		 */
		public final void addSelectedFuids(JSONArray fuidList){
			ArrayList<String> uniqueFuids=new ArrayList<>();
			AppVO appVO=AppSession.getInstance().getMetaVO().getApplicationVO();
			for(int index=0;index < appVO.getGroupList().size();index++){
				GroupsVO groupVO=appVO.getGroupList().get(index);
				if(groupVO.isChecked()){
					for(int jindex=0;jindex < groupVO.getUsersOfGroup().size();jindex++){
						UserListVO userListVO=groupVO.getUsersOfGroup().get(jindex);
						if(!uniqueFuids.contains(userListVO.getFuid()))
							uniqueFuids.add(userListVO.getFuid());
					}
				}
			}
			for(int index=0;index < allUsers.size();index++){
				if(allUsers.get(index).isChecked()){
					UserListVO userListVO=allUsers.get(index);
					if(!uniqueFuids.contains(userListVO.getFuid()))
						uniqueFuids.add(userListVO.getFuid());
				}
			}
			for(int index=0;index < selectedFuids.size();index++)
				if(!uniqueFuids.contains(selectedFuids.get(index)))
					uniqueFuids.add(selectedFuids.get(index));
			for(int index=0;index < uniqueFuids.size();index++)
				fuidList.put(uniqueFuids.get(index));
		}
		@Override
		public void onPostExecute(String result) {
			if(contentDetails == null)
				progressDialog.dismiss();
			if (result != null) {
				try {
					JSONObject resultJSON = new JSONObject(result);
					if(contentDetails == null){
						if(resultJSON.has("success"))
							NotificationHelper.handleNotification(activity,
									getResources().getString(R.string.systemmessage),
									getResources().getString(R.string.recommend_successfull),11,0,false,"");
						else if (resultJSON.has("resp")) {
							
						}
					}else{
						if (resultJSON.has("cid")) {
							NotificationHelper.handleNotification(
									activity,
									getResources().getString(R.string.systemmessage),
									getResources().getString(
											R.string.file_sent_succesfully),11,0,false,"");

						} else if (resultJSON.has("resp")) {
							String errorCode = resultJSON.optString("resp");
							if (errorCode.equalsIgnoreCase("0")) {
								NotificationHelper.handleNotification(activity,
										getResources().getString(R.string.systemmessage),
										getResources().getString(R.string.server_exception),11,0,false,"");

							} else if (errorCode.equalsIgnoreCase("2")) {
								NotificationHelper.handleNotification(activity,
										getResources().getString(R.string.systemmessage),
										getResources().getString(R.string.no_right_ugc),11,0,false,"");

							} else if (errorCode.equalsIgnoreCase("3")) {
								NotificationHelper.handleNotification(activity,
										getResources().getString(R.string.systemmessage),
										getResources().getString(R.string.ugc_title_exists),11,0,false,"");

							} else if (errorCode.equalsIgnoreCase("4")) {
								NotificationHelper.handleNotification(
										activity,
										getResources().getString(
												R.string.systemmessage),
										getResources().getString(
												R.string.file_extension_unsupported),11,0,false,"");

							} else if (errorCode.equalsIgnoreCase("5")) {
								NotificationHelper.handleNotification(activity,
										getResources().getString(R.string.systemmessage),
										getResources().getString(R.string.contenttype_unsupported),11,0,false,"");
	
							} else if (errorCode.equalsIgnoreCase("6")) {
								NotificationHelper.handleNotification(activity,
										getResources().getString(R.string.systemmessage),
										getResources().getString(R.string.conversion_failed),11,0,false,"");
	
							} else if (errorCode.equalsIgnoreCase("7")) {
								NotificationHelper.handleNotification(activity,
										getResources().getString(R.string.systemmessage),
										getResources().getString(R.string.ugc_upload_failed),11,0,false,"");
	
							} else if (errorCode.equalsIgnoreCase("9")) {
								NotificationHelper.handleNotification(activity,
										getResources().getString(R.string.systemmessage),
										getResources().getString(R.string.ugc_push_licence_expired),11,0,false,"");
	
							}
						}
					}
				} catch (JSONException e) {
					if(result.equalsIgnoreCase("timedout"))
						NotificationHelper.handleNotification(activity, getResources()
								.getString(R.string.systemmessage),
								getResources().getString(R.string.connection_timeout_exception),11,0,false,"");
					else if (result.equalsIgnoreCase("wrongsettings"))
						NotificationHelper.handleNotification(activity, getResources()
								.getString(R.string.server_connection_error),
								getResources().getString(R.string.wrongproxysettings),16,0,false,"");
					else if (result.equalsIgnoreCase("offline"))
						NotificationHelper.handleNotification(activity, getResources()
								.getString(R.string.systemmessage),
								getResources().getString(R.string.no_connectivity),11,0,false,"");
					else
						NotificationHelper.handleNotification(activity, getResources()
								.getString(R.string.systemmessage),
								getResources().getString(R.string.server_exception),11,0,false,"");
					Utils.logException(e, "", "");
				}
			}
		}
	}
	
	/**
	 * The dialog is not cancelable, so only its two buttons close it. Send passes the note text,
	 * which may be empty, to a new SendTask.
	 */
	public void showAddNoteDialog(String title, String caption,String positiveBtnText, String nagativeBtnext) {
		final CustomDialog dialog = new CustomDialog(this,android.R.style.Theme_Dialog);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,0xFF000000);
		LayoutInflater inflater = LayoutInflater.from(this);
		View convertView = inflater.inflate(R.layout.dialog, null);
		dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialog.setContentView(convertView);
		dialog.setCancelable(false);
		dialog.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
		dialog.setTitle(caption);
		Button yes = (Button) convertView.findViewById(R.id.yes);
		Button no = (Button) convertView.findViewById(R.id.no);
		TextView msg = (TextView) convertView.findViewById(R.id.description);
		final EditText messageField=(EditText) convertView.findViewById(R.id.edittext);
		messageField.setGravity(Gravity.TOP);
		msg.setTypeface(typeface);
		messageField.setTypeface(typeface);
		msg.setText(title);
		messageField.setVisibility(View.VISIBLE);
		yes.setTypeface(typeface);
		no.setTypeface(typeface);
		yes.setText(positiveBtnText);
		no.setText(nagativeBtnext);
		messageField.setHint(getResources().getString(R.string.enter_message));
		yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					new SendTask(RecommendActivity.this).execute(messageField.getText().toString());
				dialog.dismiss();
			}
		});

		no.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	@Override
	public void onBackPressed() {
		handleBack();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	/**
	 * The app state is refreshed and the pause-resume preferences are passed to Utils.onAppResumed
	 * before the superclass runs its resume logic.
	 */
	@Override
	public  void onResume() {
		
		Utils.refreshAppState();
		
		prefs = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE);
		Utils.onAppResumed( RecommendActivity.this, prefs);
		super.onResume();
	}

    /**
     * The time spent on this screen is reported before the superclass pause runs.
     */
    @Override
    public  void onPause()
    {
    	Utils.reportTimeSpentOnScreenSleep(this);
		super.onPause();
    }
}
