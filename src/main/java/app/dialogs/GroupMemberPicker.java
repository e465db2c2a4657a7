/*
 * Builds a group editor inside a RecommendActivity: a searchable checkbox list of users, a group
 * name field, and buttons that save, cancel or delete the group. Checking a row sets a flag on the
 * UserListVO itself, so selections survive filtering, and the adapter always reads the shared
 * filteredUsers list. saveGroup walks the full user list to rebuild the group's members, adds a
 * new group to the session's group list, persists the session, then asks the activity to refresh
 * and hide the editor. inflateView must run before any filtering or saving, and setGroup before
 * saving or deleting.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.data.AppDatabase;
import app.notification.AppSession;
import app.notification.NotificationHelper;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.RecommendActivity;
import com.cysaro.dronalite.vo.GroupsVO;
import com.cysaro.dronalite.vo.UserListVO;
import com.cysaro.ijp.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupMemberPicker  implements View.OnClickListener{
	public RecommendActivity activity;
	public RelativeLayout container;
	public Button typeButton;
	public Button categoryButton;
	/**
	 * Full user list given by the caller; filtering copies from it and saving reads the check
	 * flags on its elements.
	 */
	public ArrayList<UserListVO> allUsers;
	/**
	 * Rows currently shown; cleared and refilled in place by filterUsers and resetFilter.
	 */
	public ArrayList<UserListVO> filteredUsers;
	public EditText searchField;
	public ListView userList;
	public Typeface regularTypeface;
	public EditText groupNameField;
	public GroupsVO group;
	/**
	 * Set by inflateView and cleared after the first filterUsers call, so only that first call
	 * with empty text is ignored.
	 */
	public boolean searchStarted;
	
	public GroupMemberPicker(Activity pactivity, ArrayList<UserListVO> pallUsers) {
		// The cast means any Activity other than RecommendActivity fails here with
		// ClassCastException.
		activity         = (RecommendActivity) pactivity;
		allUsers         = pallUsers;
		// A separate list, so clearing the filtered rows never empties allUsers.
		filteredUsers    = new ArrayList<UserListVO>(allUsers);
		regularTypeface  = Typeface.createFromAsset(activity.getAssets(), "Montserrat_Regular.ttf");
	}// constructor
	
	// Adapter for the list of users
	public class UserListAdapter extends BaseAdapter {
		
    	public  Context              context;
		
		public UserListAdapter(Context pContext) {
			context      = pContext;
			LayoutInflater.from(context);
		} // Constructor
		
		/**
		 * Reads filteredUsers live, so a new adapter or a data-change notice reflects the latest
		 * filter.
		 */
		public int getCount() {return filteredUsers.size();}
		public UserListVO getItem(int position) {return filteredUsers.get(position);}
		public long  getItemId(int position) {return position;}
		
		// Function that renders the individual items of the list
		public View getView(final int position, View convertView, ViewGroup parent) {		
 		  // A new CheckBox is built on every call and convertView is ignored, so no row state
 		  // carries over between redraws.
 		  final UserListVO user = getItem(position);
		   CheckBox uncl      = new CheckBox(context);
		   uncl.setTextColor(Color.BLACK);
		   uncl.setTypeface(regularTypeface);	
		   uncl.setText(getItem(position).getName());
			// Only users that exist and allow recommending get their stored flag restored; all
			// others show a fresh, unchecked box.
			if(user.isExists() && user.isRecommendongAllowed()) {
				if (user.isChecked())
					uncl.setChecked(true);
				else
					uncl.setChecked(false);
			}
			
			// Rejects a check on an invalid user by unchecking the box. That unchecking fires this
			// listener again with false, which only clears the flag again, so it does not loop.
			uncl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked && user.isExists() && user.isRecommendongAllowed())
						user.setChecked(true);
					else {
						user.setChecked(false);
						buttonView.setChecked(false);
					}
				}
			});
			
			uncl.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// For a valid user neither message condition holds, so a click shows nothing.
					showRecommendError(v, user);
				}
			});
		   		   
		   return uncl;  
		}

		// auxiliary method that shows error message when the clicked recommendation is invalid
		public final void showRecommendError(View pview, UserListVO puser) {
		  // Existence is tested first, so a missing user gets only the not-exists message even if
		  // recommending is also disallowed.
		  if (!puser.isExists()) {
			  NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), context.getResources().getString(R.string.recommenduser_not_exists), 11, 0, false, "");
		  }else if (!puser.isRecommendongAllowed()) 
			  NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), context.getResources().getString(R.string.recommenduser_not_recommendable), 11, 0, false, "");
		
		}// showRecommendError

	}// Class - UserListAdapter  
	
	// -----------------------------------------------------------------------------------------------------------------------------------
	// Auxiliary methods
	// -----------------------------------------------------------------------------------------------------------------------------------

	// Saves the group
	public final void saveGroup() {
		// A blank name stops the save before any member flag or group list is touched.
		if (groupNameField.getText().toString().equalsIgnoreCase("")) {
			NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.empty_group_name), 11, 0, false, "");
			return;
		}
		// get the group members selected members
		group.getUsersOfGroup().clear();
		// Members are rebuilt from the full list, not the filtered one, so users hidden by the
		// search still count. Example: users A, B, C with A and C checked give members [A, C] with
		// actual indexes 0 and 1.
		for (int i=0; i<allUsers.size(); i++) {
			UserListVO user = allUsers.get(i);
			if (user.isChecked()) { // not found yet and should be inserted into the group
				// The check flag is cleared as the user is taken, so the selection does not carry
				// into the next time the editor opens.
				user.setChecked(false);
				// Users are compared by fuid, so two entries with the same fuid join only once.
				if (indexOfUser(group.getUsersOfGroup(), user)==NOT_SELECTED) {
					user.setActualIndex(group.getUsersOfGroup().size());
					group.getUsersOfGroup().add(user);
				}
			}else {	    // user must be everywhere removed
				int index=indexOfUser(group.getUsersOfGroup(),user);
				if (index!=NOT_SELECTED) {
					group.getUsersOfGroup().remove(group.getUsersOfGroup().get(index));
				} // if
			}
		}//for
		
		// save the changes
		if (group.getUsersOfGroup().size()>0 && !groupNameField.getText().toString().equalsIgnoreCase("")) {
			group.setName(groupNameField.getText().toString());
			// contains uses GroupsVO equality; a group not yet listed gets the current list size
			// as its index and is appended at that position.
			boolean existing = AppSession.getInstance().getMetaVO().getApplicationVO().getGroupList().contains(group);
			if (!existing) {
				group.setActualIndex(AppSession.getInstance().getMetaVO().getApplicationVO().getGroupList().size());
				AppSession.getInstance().getMetaVO().getApplicationVO().getGroupList().add(group);
			}
			// Adapters are refreshed and the session saved before the editor is hidden.
			activity.refreshAdapters();
			AppDatabase.getInstance().saveSession(AppSession.getInstance().getMetaVO());
			activity.hideGroupEditor();
		}else if (groupNameField.getText().toString().equalsIgnoreCase("")){
			NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.empty_group_name), 11, 0, false, "");
		} else
			NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.not_selected_any_answer), 11, 0, false, "");
	} // save group
	
	// inflates the view
	@SuppressWarnings("deprecation")
	public void inflateView(int layoutId) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; the caller attaches the view obtained from getRootView.
		container = (RelativeLayout) inflater.inflate(layoutId, null);
		userList  = (ListView)container.findViewById(R.id.listView);
		userList.setAdapter(new UserListAdapter(activity));
		
		
		typeButton       = (Button)container.findViewById(R.id.type);
		typeButton.setTypeface(regularTypeface);
		RelativeLayout topBar     = (RelativeLayout)container.findViewById(R.id.topBar);	
		ImageView back   = (ImageView)container.findViewById(R.id.back);
		groupNameField     = (EditText)container.findViewById(R.id.groupname);
		categoryButton   = (Button)container.findViewById(R.id.category);
		TextView lbl     = (TextView)container.findViewById(R.id.categoryname);
		searchField      = (EditText)container.findViewById(R.id.searchtitle);
		back.setScaleType(ImageView.ScaleType.FIT_START);
		Utils.setLayoutHeightFraction(topBar, activity);
		categoryButton.setTypeface(regularTypeface);
		groupNameField.setTypeface(regularTypeface);
		lbl.setTypeface(regularTypeface);
		// The label size comes from the session's text size, applied in raw pixels.
		lbl.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSession.getInstance().getTextSize());
		// The save, category and back views share this object's onClick, which dispatches on view
		// id.
		typeButton.setOnClickListener(this);
		categoryButton.setOnClickListener(this);
		back.setOnClickListener(this);
		// Listener for search field 
		searchField.addTextChangedListener(new TextWatcher() {
	        public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}
	        public void  onTextChanged(CharSequence s, int start, int before, int count) {}
	        public void  afterTextChanged(Editable s) {
	        	// Runs after every edit, so the list is re-filtered on each keystroke or deletion.
	        	filterUsers(s.toString());
	        }
		});

		// the first empty search does not reset the list
		searchStarted = true;
	}// inflateView
	
	public final void filterUsers(String text) {
		if (!text.equals("")) {
			boolean found = false;
			filteredUsers.clear();
			for (int i=0;i<allUsers.size();i++) {
				UserListVO teammate = allUsers.get(i);
				// Pattern.quote makes the search text literal, and find matches it anywhere in the
				// name ignoring case. Example: "an" matches both "Anna" and "Dan".
				Pattern p = Pattern.compile(Pattern.quote(text), Pattern.CASE_INSENSITIVE);
		        Matcher m = p.matcher(teammate.getName());
		        if (m.find()) {
		        	filteredUsers.add(teammate);
		        	found = true;
		        }
			}
			// The list is redrawn after every non-empty search, even when no name matched.
			refreshList();
		}else if (!searchStarted){
			resetFilter();
			refreshList();
		}
		searchStarted = false;
	}// filterUsers
	
	public final void resetFilter() {
		filteredUsers.clear();
		filteredUsers.addAll(allUsers);
	}
	
	public View getRootView() {
		return container;
	}// getRootView;
	
	/**
	 * Returns the position of the first entry whose fuid equals u's ignoring case, or NOT_SELECTED
	 * (-1) when none does.
	 */
	public final int indexOfUser(ArrayList<UserListVO> userList, UserListVO u) {
		for (int i=0;i<userList.size();i++) {
			UserListVO listuser = userList.get(i);
			if (listuser.getFuid().equalsIgnoreCase(u.getFuid()))
				return i;
		}// for
		return NOT_SELECTED;
	} // indexOfUser
    
	
	public final void refreshList() {
		// Installing a new adapter makes the ListView rebuild every row from filteredUsers.
		userList.setAdapter(null);
		userList.setAdapter(new UserListAdapter(activity));
		((BaseAdapter) userList.getAdapter()).notifyDataSetChanged();
	}//refresh list

	public void setGroup(GroupsVO pgroup) {
		group = pgroup;
	}// setGroup
	
	private static final int NOT_SELECTED = -1;
	
	@Override
	public void onClick(View pButton) {
		switch (pButton.getId()) {
		 case R.id.type:
			 saveGroup();
			 break;
		 case R.id.category:
			 // The category button's action depends on its current label: cancel closes, delete
			 // removes the group, and any other label does nothing.
			 final String label = categoryButton.getText().toString();
			 if (label.equals(activity.getResources().getString(R.string.cancel)))  
				 activity.hideGroupEditor();
			 else if (label.equals(activity.getResources().getString(R.string.delete))) {
				// The name is copied from the field before the list lookup, so contains sees the
				// group as currently edited.
				group.setName(groupNameField.getText().toString());
				boolean existing = AppSession.getInstance().getMetaVO().getApplicationVO().getGroupList().contains(group);
				// A group that is not listed is not persisted, but the activity still refreshes
				// and closes the editor.
				if (existing) {
					AppSession.getInstance().getMetaVO().getApplicationVO().getGroupList().remove(group);
					AppDatabase.getInstance().updateSession(AppSession.getInstance().getMetaVO());
				}
					 
				 activity.refreshAdapters();
				 activity.hideGroupEditor();
			 }
			 break;
		 case R.id.back:
			 activity.hideGroupEditor();
			 break;
		}// switch
	}// onClick

}// GroupMemberPicker
