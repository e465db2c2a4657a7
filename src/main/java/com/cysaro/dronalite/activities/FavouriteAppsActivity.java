/*
 * Displays the session's categories and action buttons as a paged grid with dot indicators, lets
 * the user toggle favourites, and sends the changes to the server. onCreate reads the application
 * settings from AppSession. initViews then sizes and colours the top bar and calls setupGrid,
 * which merges, sorts and caches the list in AppSession before building the pager. The favourite
 * button starts SubmitFavouritesTask, which diffs the local category copy against the session
 * lists, saves the session to AppDatabase, posts JSON and shows a dialog that returns to the home
 * screen. A local broadcast receiver, registered in onResume and unregistered in onDestroy, closes
 * the screen on request.
 */
package com.cysaro.dronalite.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.ijp.R;

import app.image.ImageLoader;
import app.ui.TopicPagerAdapter;
import app.ui.dialog.CustomDialog;
import app.net.ApiClient;
import app.data.AppDatabase;
import app.notification.AppSession;
import app.notification.NotificationHelper;
import app.notification.ActivityHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavouriteAppsActivity extends AbstractAppPauseActivity implements View.OnClickListener{

	/**
	 * Recreated on every setupGrid run; a non-null value marks that the pager has been set up
	 * before.
	 */
	public TopicPagerAdapter pagerAdapter;
	public ArrayList<CategoryVO>categories;
	public ArrayList<Bitmap>bitmaps;
	/**
	 * Index of the page last selected; setupGrid restores it after rebuilding the adapter, so a
	 * rotation keeps the user's page.
	 */
	public int currentPage=0;
	public ViewPager viewPager;
	/**
	 * Static, so it outlives any single instance; setupGrid cancels and releases the previous
	 * loader before storing a new one.
	 */
	public static ImageLoader gridAdapter; 
	public static Typeface semiBoldTypeface;


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rebuilds the pager and dots for the new configuration; topBarHeight is computed only in
		// initViews, so it keeps its earlier value here.
		super.onConfigurationChanged(newConfig);

		setupGrid();
	}
	
	/**
	 * Created in initViews, registered in onResume and unregistered in onDestroy.
	 */
	public CloseReceiver closeReceiver;
	//Finishes this screen when the close-app broadcast arrives.
		public class CloseReceiver extends BroadcastReceiver
		{
			
			public void onReceive(Context paramContext, Intent paramIntent)
			{
				// Any exception, such as an intent without an action, is swallowed, so a malformed
				// broadcast leaves the screen open.
				try
				{
					if(paramIntent.getAction().equals("finish_all_activities_close_app"))
					finish();
				}
				catch (Exception e) {
				}
			}
		}

		/**
		 * Taken from the session in onCreate; initViews reads its header colour and header style.
		 */
		public AppVO applicationVO;

		public LinearLayout gridContainer,dotsContainer;
		public RelativeLayout topBar,submittingOverlay;
		public ImageView closeButton, favouriteButton;
		public TextView titleText;
		
		/**
		 * Set to 6% of the display height on a tablet in portrait and to 8% otherwise; for a 1920
		 * px display that is 115 and 153 px after truncation. setupGrid also adds it into
		 * pagerHeight.
		 */
		public int topBarHeight;
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favourite_apps);
		
		applicationVO=AppSession.getInstance().getMetaVO().getApplicationVO();
		ActivityHelper.setupActivity(this);
		
		//set orientation according to screen type.
		if(!getResources().getBoolean(R.bool.isTablet))
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		initViews();
	}	
		
	private void registerCloseReceiver()
	{
		try
		{
			IntentFilter filter=new IntentFilter();
			// Priority 1 with the close-app action; failures while registering are ignored, and
			// the screen then simply won't react to the broadcast.
			filter.setPriority(1);
			filter.addAction("finish_all_activities_close_app");
			Utils.registerLocalReceiver(this,filter, closeReceiver);
		}
		catch (Exception e) {
		}
	
	}

	/**
	 * Copies the given categories and the session's action buttons into dest.
	 */
	public final ArrayList<CategoryVO> mergeCategories(ArrayList<CategoryVO> categoryList,ArrayList<CategoryVO> dest){
		
		//Add everything to the destination list
		dest.clear();
		// dest is cleared before copying, so passing the same list as both arguments would leave
		// only the action buttons. Categories come first and actions after, and the same objects
		// are added rather than copies.
		for (int i = 0; i < categoryList.size(); i++) {
			CategoryVO vo= categoryList.get(i);
			dest.add(categoryList.get(i));
		}
		
		for (int i = 0; i <AppSession.getInstance().getMetaVO().getActionarray().size(); i++) {
			dest.add(AppSession.getInstance().getMetaVO().getActionarray().get(i));
		}
		
		return dest;
		
	}
	
	
	/**
	 * Opened in onResume and handed to Utils.onAppResumed.
	 */
	public SharedPreferences prefs;
		
		/**
		 * Initiate views 
		 */
		public final void initViews() {

			topBar=(RelativeLayout)findViewById(R.id.top_bar);
			submittingOverlay=(RelativeLayout)findViewById(R.id.overlaySubmitting);
			
			gridContainer=(LinearLayout)findViewById(R.id.grid_view_container);
			dotsContainer=(LinearLayout)findViewById(R.id.llDots);
			closeButton=(ImageView)findViewById(R.id.favourite_app_close);
			favouriteButton=(ImageView)findViewById(R.id.mark_app_favourite);
			viewPager=(ViewPager)findViewById(R.id.viewPagger);
			titleText=(TextView)findViewById(R.id.favourite_apps);

			semiBoldTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_SemiBold.ttf");
			titleText.setTypeface(semiBoldTypeface);
			
			// Initial loader; setupGrid replaces it whenever it builds the grid.
			gridAdapter = new ImageLoader(this);
			
			app.data.ActivityHelper.init(this);
			closeReceiver=new CloseReceiver();
			
			int height = getWindowManager().getDefaultDisplay().getHeight();
			// The 0.06 factor applies only to tablets held in portrait; phones, which onCreate
			// locks to portrait, and tablets in landscape use 0.08.
			if(getResources().getBoolean(R.bool.isTablet)&&getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
				topBarHeight= (int)(height * 0.06);
				topBar.getLayoutParams().height = topBarHeight;
				
				
			}else{
				topBarHeight= (int)(height * 0.08);
				topBar.getLayoutParams().height = topBarHeight;
			
				
			}

			// The header colour is applied only when it is set, non-empty and not the text "null".
			// It is stored without a leading "#", which is added here, and dark mode overrides it
			// with a fixed dark grey.
			if (applicationVO.getHeaderColor() != null && !applicationVO.getHeaderColor().equals("")&& !applicationVO.getHeaderColor().equalsIgnoreCase("null")){
				
				if (Utils.isDarkMode(this)){
					topBar.setBackgroundColor(Color.parseColor("#1D1D1D"));
					
				}else{
					topBar.setBackgroundColor(Color.parseColor("#"+ applicationVO.getHeaderColor()));
				}
				
				
			}
			
			// White close and comment icons and white title text are used when the header style is
			// DARK or when dark mode is on.
			if(applicationVO.getHeaderStyle().equalsIgnoreCase("DARK")||Utils.isDarkMode(this)){
				
				closeButton.setImageResource(R.drawable.close_white);
				favouriteButton.setImageResource(R.drawable.write_comment_white);
				titleText.setTextColor(getResources().getColor(R.color.white));
				
			}
			
	
			
			
			//Build the grid unless seamless data is allowed but not ready yet
			
			if(Utils.isSeamlessDataAllowed(this)&& AppSession.getInstance().isDataReady()==true){

				setupGrid();
				
			}else if(Utils.isSeamlessDataAllowed(this)==false){
				// When seamless data is not allowed, the grid is built from whatever the session
				// already holds.
				setupGrid();
			}
			
			setClickListeners();
			
			
		}
		

		

		/**
		 *Setup the grid 
		 */
		@SuppressWarnings("deprecation")
		public final void setupGrid() {
			// The whole build sits in one try block; any exception is only logged, which can leave
			// the grid partly built.
			try {

				gridContainer.setVisibility(View.VISIBLE);

				String str = AppSession.getInstance().getMetaVO().getApplicationVO().getCatListType();
				dotsContainer.removeAllViews();
				// An empty list type means no grid is built at all; otherwise the value is passed
				// on to the pager adapter.
				if(!str.equals(""))
				{


					int subsize = AppSession.getInstance().getMetaVO().getCategoryarray().size();
					int actionSubsize = AppSession.getInstance().getMetaVO().getActionarray().size();



					if (subsize > 0 || actionSubsize > 0) {

						// The merged list is cached in AppSession, so it is built only once; later
						// calls reuse the cached list and sort it again, with the favourite sort
						// applied last.
						if(AppSession.getInstance().getMergedCategories().size()==0)
						{
							categories=new ArrayList<CategoryVO>();
							categories=mergeCategories(AppSession.getInstance().getMetaVO().getCategoryarray(),categories);

							Utils.sortByDisplayIndex(categories);
							Utils.sortByFavorite(categories);

							AppSession.getInstance().setMergedCategories(categories);
						}
						else
						{
							categories=AppSession.getInstance().getMergedCategories();

							Utils.sortByDisplayIndex(categories);
							Utils.sortByFavorite(categories);

							AppSession.getInstance().setMergedCategories(categories);

						}
						

						
						

						
						// Pending loads of the old loader are cancelled and its resources released
						// before it is replaced; errors during that are ignored.
						try {
							if (gridAdapter != null) {
								gridAdapter.cancelAll();
								gridAdapter.release();
							}
							
						} catch (Exception e) {
						}
						
						gridAdapter = new ImageLoader(this);


	
						// The first build sets a 30 dp page margin and keeps four offscreen pages;
						// later builds only clear the dots, which were already cleared above.
						if (pagerAdapter != null) {

							dotsContainer.removeAllViews();
						}
						else
						{
							viewPager.setPageMargin(Utils.dpToPx(this,30));
							viewPager.setOffscreenPageLimit(4);
						}


						
					
						
						// Height given to the adapter: top bar plus 48 dp plus the status bar. For
						// example, 153 px + 144 px (48 dp at density 3) + 72 px gives 369 px.
						pagerHeight = topBarHeight + Utils.dpToPx(this,48) + ActivityHelper.getStatusBarHeight(getApplicationContext());

						pagerAdapter = new TopicPagerAdapter(this,getSupportFragmentManager(), categories, getResources(), str, bitmaps,true,pagerHeight);
						viewPager.setAdapter(pagerAdapter);
						
						int dotPadding=Utils.dpToPx(this,4);
						int dotDimen=Utils.dpToPx(this,16);

						// No dots are drawn for a single page, and none for zero pages either
						// since the loop doesn't run. Each dot is tagged with its page index so
						// onPageSelected can find it.
						if(pagerAdapter.getCount()!=1){
							for (int i = 0; i < pagerAdapter.getCount(); i++)
							{
								ImageButton imageButton = new ImageButton(this);
								imageButton.setTag(Integer.valueOf(i));
								imageButton.setImageResource(R.drawable.dot_selector);
								imageButton.setBackgroundResource(0);
								imageButton.setPadding(dotPadding, dotPadding, dotPadding, dotPadding);

								imageButton.setLayoutParams(new LinearLayout.LayoutParams(dotDimen, dotDimen));
								if (i == 0)
									imageButton.setSelected(true);
								imageButton.setOnClickListener(this);

								dotsContainer.addView(imageButton);
							}
						}

						// Returns to the page that was showing before the rebuild.
						viewPager.setCurrentItem(currentPage,true);
						viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

							// Clears the selection on every dot except the chosen page's, selects
							// that one, and records the position for later rebuilds.
							public void onPageSelected(int position)
							{
								for (int i = 0; i < pagerAdapter.getCount(); i++)

									if (i != position) {
										((ImageView)dotsContainer.findViewWithTag(Integer.valueOf(i))).setSelected(false);
									}
								((ImageView)dotsContainer.findViewWithTag(Integer.valueOf(position))).setSelected(true);

								currentPage = position;
							}

							public void onPageScrolled(int position, float arg1, int arg2)
							{

							}

							public void onPageScrollStateChanged(int arg0) { }
						});
					}
				}
			} catch (Exception e) {
				Utils.logMessage("e",  "Exception in Grid", e.toString());
			}
		}

		/**
		 * Sets click listeners on the header buttons.
		 */
		 public final void setClickListeners() {
			 closeButton.setOnClickListener(this);
			 favouriteButton.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {


			// Header buttons are told apart by view id; the favourite button submits and the close
			// button finishes the screen.
			int id = view.getId();
			switch(id)
			{
			case R.id.mark_app_favourite:
				submitFavourites();
				break;

			case R.id.favourite_app_close:finish();
			break;

			default:
				break;
			}


		}

		/**
		 * A task to submit the user selected favourite apps 
		 * to the server.
		 */
		public class SubmitFavouritesTask extends AsyncTask<Void,Void,String>{

			/**
			 * Built with the activity context in the constructor and used in doInBackground to
			 * post the JSON.
			 */
			public ApiClient client;
			public String result;

			public SubmitFavouritesTask(Context context) {

				client=new ApiClient(context);
			}

			@Override
			public String doInBackground(Void... params) {


				try {

					ArrayList<CategoryVO> serverCopyAppStore=null;
					ArrayList<CategoryVO> serverCopyCategories=null;
					// The local list holds the user's current flags; the action, category and
					// merged lists are the session copies compared against it.
					ArrayList<CategoryVO> localCopyFull= AppSession.getInstance().getLocalCategories();
					ArrayList<CategoryVO> serverCopyActions=AppSession.getInstance().getMetaVO().getActionarray();
					serverCopyCategories=AppSession.getInstance().getMetaVO().getCategoryarray();
					serverCopyAppStore=AppSession.getInstance().getMergedCategories();

					ArrayList<CategoryVO>additionset=new ArrayList<CategoryVO>();
					ArrayList<CategoryVO>deletionset=new ArrayList<CategoryVO>();

					//Collect favourites that were added or removed locally
					
					diffFavourites(localCopyFull,serverCopyActions, additionset, deletionset);
					// diffFavourites updates the flag in each session list it compares. A later
					// list that holds the same object therefore sees no difference, so that item
					// is not added to a set twice.
					diffFavourites(localCopyFull,serverCopyCategories, additionset, deletionset);
					diffFavourites(localCopyFull,serverCopyAppStore, additionset, deletionset);
					
					//Save the session data to the database and reload the local copy from it
					AppDatabase.getInstance().saveMetaVO(AppSession
							.getInstance().getMetaVO());
					AppSession.getInstance().setLocalCategories(AppDatabase.getInstance().loadCategoryList());


					String serializedData=buildFavouritesJson(additionset,deletionset);
					//send to server
					result=client.postRequest(serializedData,"AppCatalogue.aspx", 9090);


				} catch (Exception e) {

					Utils.logException(e, "FavouriteAppsActivity", "SubmitFavoriteAppsTask");
				}


				// Stays null if any step above threw, and onPostExecute then only hides the
				// overlay.
				return result;
			}

			@Override
			public void onPostExecute(String result) {
				super.onPostExecute(result);

				// The overlay is hidden first in every case. The "offline" and "timedout" replies
				// show nothing; JSON with "success" shows the confirmation dialog, JSON with
				// "resp" shows the try-later dialog, and anything else is ignored.
				submittingOverlay.setVisibility(View.GONE);
				if(result!=null)
				{
					if(result.equals("offline")||result.equals("timedout"))
					{

					}

					else
					{
						try {
							JSONObject objectToLogIn=new JSONObject(result);

							if(objectToLogIn.has("success"))
							{

								String notify=getResources().getString(R.string.favorite_response);
								showDialog(notify);

							}
							else if(objectToLogIn.has("resp"))
							{

								String notify=getResources().getString(R.string.submit_score_later);
								showDialog(notify);

							}
						} catch (Exception e) {

						}
					}
				}
			}

			@Override
			public void onPreExecute() {
				super.onPreExecute();
				// Runs on the UI thread before doInBackground, so the overlay covers the screen
				// while the request is in progress.
				submittingOverlay.setVisibility(View.VISIBLE);
			}


		}

		/**
		 * Submit favourites to the server
		 * 
		 */
		public final void submitFavourites() {

			// The session is flagged as submitted before the task starts. The task runs on the
			// shared thread pool rather than the serial executor.
			if(Utils.isSeamlessDataAllowed(this))
			{

				AppSession.getInstance().setFavouritesSubmitted(true);
				new SubmitFavouritesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				// Without seamless data nothing is sent; the user gets the no-connectivity message
				// as a system notification.
				String notify=getResources().getString(R.string.no_connectivity);
				NotificationHelper.handleNotification(this,getResources().getString(R.string.systemmessage), notify, 11, 0,false,"");
			}
		}

		/*
		 * Construct Json to submit favouirate data 
		 * the server.
		 */
		public final String buildFavouritesJson(ArrayList<CategoryVO> additionset,ArrayList<CategoryVO> dataset )
		{
			// Produces {"type":"setFavIcon","data":{"uid":…,"add_icons":[…],"remove_icons":[…]}}.
			// The data object is put into main last, so an exception earlier leaves main empty and
			// "{}" is returned.
			JSONObject main=new JSONObject();
			JSONObject data=new JSONObject();

			try {
				data.put("uid",AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(this)));
				JSONArray addicons=new JSONArray();
				for(int i=0;i<additionset.size();i++)
				{

					JSONObject object=new JSONObject();
					object.put("id",additionset.get(i).getCategoryId());

					// An action_button item becomes {"id":…,"type":"a"} and a category item
					// becomes {"id":…,"type":"c"}; any other type gets no "type" key.
					if(additionset.get(i).getType().equalsIgnoreCase("action_button"))
					{
						object.put("type", "a");
					}

					else if(additionset.get(i).getType().equalsIgnoreCase("category"))
					{
						object.put("type", "c");
					}


					addicons.put(object);
				}

				JSONArray removeicons=new JSONArray();
				for(int j=0;j<dataset.size();j++)
				{
					JSONObject object=new JSONObject();
					object.put("id",dataset.get(j).getCategoryId());

					if(dataset.get(j).getType().equalsIgnoreCase("action_button"))
					{
						object.put("type", "a");
					}

					else if(dataset.get(j).getType().equalsIgnoreCase("category"))
					{
						object.put("type", "c");
					}

					removeicons.put(object);
				}
				data.put("add_icons",addicons);
				data.put("remove_icons",removeicons);
				main.put("type","setFavIcon");
				main.put("data",data);
				Utils.logMessage("e", "Json Onject", main.toString());

			} catch (Exception e) {

			}
			return main.toString();

		}
		
		/**
		 * For each local item, the first server item with the same id is found; if the flags
		 * differ, the local item is added to additionSet when its flag is 1, otherwise to
		 * deletionSet, and the server flag is set to 1 or 0 to match. For example, local id 5 with
		 * flag 1 against server id 5 with flag 0 is added and the server item becomes 1. Local
		 * items with no matching id are skipped.
		 */
		public void diffFavourites(ArrayList<CategoryVO> local, ArrayList<CategoryVO>serverCopy , ArrayList<CategoryVO> additionSet,ArrayList<CategoryVO> deletionSet)
		{


			for (CategoryVO localVO:local)
			{
				// index tracks the position of serverVO so the matching server entry can be
				// updated through get(index).
				int index = 0;
				for (CategoryVO serverVO:serverCopy)
				{
					if (localVO.getCategoryId().equals(serverVO.getCategoryId()))
					{
						if (localVO.getMyFavorite() != serverVO.getMyFavorite())
						{
							if (localVO.getMyFavorite() == 1)
							{	
								//Mark locally and add in addition set
								additionSet.add(localVO);
								
								serverCopy.get(index).setMyFavorite(1);
							}
							else
							{
								//Mark locally and add in deletion set
								deletionSet.add(localVO);
								
								serverCopy.get(index).setMyFavorite(0);
							}
						}
						break;
					}
					index++;
				}

			}

			System.out.print("done");

		}
		
		
		@Override
		public void onResume() {
			// Receiver registration and the pause-resume prefs are handled before super.onResume.
			Utils.refreshAppState();
			registerCloseReceiver();
			
			prefs = this.getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE);
			Utils.onAppResumed(this, prefs);
			super.onResume();
		}
		
		@Override
		public void onPause() {
			// The time-spent report runs before super.onPause.
			Utils.reportTimeSpentOnScreenSleep(this);
			
			super.onPause();
		}
		
		@Override
		public void onDestroy() {
			
					// Removes the receiver that onResume registered.
					Utils.unregisterLocalReceiver(this,closeReceiver);

			
			super.onDestroy();
		}
		
		@SuppressWarnings("deprecation")
		public final void showDialog(String message)
		{
			// The dialog is sized from the display width and height.
			final CustomDialog dialog=new CustomDialog(this,android.R.style.Theme_Dialog);
			int displaywidth=getWindowManager().getDefaultDisplay().getWidth();
			int displayheight=getWindowManager().getDefaultDisplay().getHeight();
			dialog.showDialog(null,null, message,getResources().getString(R.string.systemmessage),true,displaywidth,displayheight);


			// The OK button and the close area do the same thing: they open HomePackageActivity
			// with CLEAR_TOP, which drops activities above an existing instance, and finish this
			// screen.
			dialog.getOkButton().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent i = new Intent(FavouriteAppsActivity.this,HomePackageActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					FavouriteAppsActivity.this.finish();
				}
			});

			dialog.getCloseLayout().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					Intent i = new Intent(FavouriteAppsActivity.this,HomePackageActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					FavouriteAppsActivity.this.finish();

				}
			});
		}
		
		/**
		 * Computed in setupGrid and passed to TopicPagerAdapter.
		 */
		public int pagerHeight;
	
}
