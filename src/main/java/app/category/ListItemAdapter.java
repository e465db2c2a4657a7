/*
 * Backs a feed list with a LinkedList of DataVO. For each position, getView inflates a new row
 * chosen by the item's type string, collects its child views into a fresh ItemHolder, and hands
 * the row to the activity's ApiClient.bindView to fill in content. Click listeners on each row
 * write the tapped item into the AppSession singleton, save like and bookmark state through
 * AppDatabase, and start comment, user-list or content screens on the owning ListActivity. The
 * adapter shares state with that activity: it writes topBarHeight, gotoTopImage padding and
 * totalResultCount, and reads its overlay lists, channelId, userUid and the adapter returned by
 * currentListAdapter(). Several mutators change the list and then refresh through
 * currentListAdapter().notifyDataSetChanged().
 */
package app.category;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.CommentsDialogThemeActivity;
import com.cysaro.dronalite.activities.ListActivity;
import com.cysaro.dronalite.activities.UserListActivity;
import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.dronalite.vo.KnowledgeFeedReshareAuthors;
import com.cysaro.dronalite.vo.LongJsonVO;
import com.cysaro.dronalite.vo.LongJsonVODownloadsDb;
import com.cysaro.dronalite.vo.RecommendedByVO;
import com.cysaro.ijp.R;

import app.data.AppDatabase;
import app.image.ImageLoader;
import app.net.ApiClient;
import app.notification.AppSession;
import app.notification.ItemHolder;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ListItemAdapter extends BaseAdapter {
	
	/**
	 * Used for every row inflation; getView builds a new layout on each call.
	 */
	public LayoutInflater inflater;
	/**
	 * Created once per adapter and passed to bindView for each row so thumbnails load through one
	 * loader.
	 */
	public ImageLoader thumbLoader;
	/**
	 * The owning screen, whose public fields and views this adapter reads and writes directly.
	 */
	public ListActivity activity;
	/**
	 * Same object the caller passed in, not a copy, because the constructor only casts it. Changes
	 * made by the caller or by this adapter are seen by both.
	 */
	public LinkedList<DataVO> items;
	public Context context;
	public AppVO appInfo;
	/**
	 * Display width in pixels. It is recomputed in getView and passed to bindView with the three
	 * margins below.
	 */
	public int displayWidth;
	/**
	 * 45dp in pixels; getView recomputes it and passes it to bindView.
	 */
	public int leftMargin;
	/**
	 * 35dp in pixels; getView recomputes it and passes it to bindView.
	 */
	public int topMargin; 
	/**
	 * 38dp in pixels, set only by the constructors; getView passes it to bindView without
	 * recomputing it.
	 */
	public int bottomMargin;
	
	/**
	 * Main constructor. It measures the screen, offsets the go-to-top image, and precomputes the
	 * pixel margins that getView passes on. The list must actually be a LinkedList, otherwise the
	 * cast below throws ClassCastException and the adapter is never built.
	 */
	public ListItemAdapter(ListActivity activity, Context mContext, int action, List<DataVO> list, AppVO appInfo) {
		this.activity = activity;
		inflater = LayoutInflater.from(mContext);
		thumbLoader = new ImageLoader(mContext);
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Seeds topBarHeight with the full screen height in pixels. getView replaces it with the
		// header's layout height on every call.
		activity.topBarHeight = dm.heightPixels;
		items = (LinkedList<DataVO>)list;
		context = mContext;
		this.appInfo = appInfo;
		int loadingheightmargin = Utils.dpToPx(activity, 5);
		// Pushes the go-to-top image down by 8% of the screen height plus 5dp. For example, with
		// heightPixels 1920 and dpToPx(5) giving 15, the top padding is (int)153.6 + 15 = 168
		// pixels.
		activity.gotoTopImage.setPadding(0, (int) (activity.topBarHeight * 0.08) + loadingheightmargin, 10, 0);
		displayWidth = this.activity.getWindowManager().getDefaultDisplay().getWidth();
		leftMargin = Utils.dpToPx(mContext, 45);
		topMargin = Utils.dpToPx(mContext, 35);
		bottomMargin = Utils.dpToPx(mContext, 38);

		activity.getSharedPreferences("inbox_read_unread_Pref", Context.MODE_PRIVATE);

		try {
			AppSession.getInstance().isLoggedIn();
		}catch (Exception ex) {

		}

	}
	
	/**
	 * Alternative constructor. It does the same setup, but pads the go-to-top image by the whole
	 * stored height and marks every passed item as bookmarked in AppDatabase.
	 */
	public ListItemAdapter(ListActivity activity, Context mContext, int action, List<DataVO> list, boolean b, AppVO appInfo) {
		this.activity = activity;
		this.activity = activity;
		inflater = LayoutInflater.from(mContext);
		thumbLoader = new ImageLoader(mContext);
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		activity.topBarHeight = dm.heightPixels;
		items = (LinkedList<DataVO>)list;		
		context = mContext;
		this.appInfo = appInfo;		
		int loadingheightmargin = Utils.dpToPx(activity, 5);
		// Unlike the main constructor, this uses the full screen height plus 5dp, not 8% of it.
		// getView resets the padding from the header height once rows are drawn.
		activity.gotoTopImage.setPadding(0, activity.topBarHeight+loadingheightmargin, 10, 0);
		displayWidth = this.activity.getWindowManager().getDefaultDisplay().getWidth();
		leftMargin = Utils.dpToPx(mContext, 45);
		topMargin = Utils.dpToPx(mContext, 35);
		bottomMargin = Utils.dpToPx(mContext, 38);
		// Writes bookmark state 1 for every item's cid. After this, isBookmarked lookups in the
		// bookmark click handler and in toggleBookmark report these items as bookmarked.
		for (int i=0;i<items.size();i++) {
			AppDatabase.getInstance().setBookmarkState(items.get(i).getCid(), 1);
		}

		activity.getSharedPreferences("inbox_read_unread_Pref", Context.MODE_PRIVATE);

	}
	
	/**
	 * Inserts at the head of the shared list without notifying, so the caller must refresh the
	 * adapter itself. Failures are reported with code 9078 and the session's device id.
	 */
	public void addToTop(DataVO data) {
		try {
			items.addFirst(data);
		}catch(Exception ex) {
			Utils.reportError(9078, "Error in AddToTop ListActivity:" + ex.toString(), AppSession.getInstance()
					.getDeviceId(activity), activity, ex);
		}
	}
	
	/**
	 * Reconciles the shown list with a freshly fetched one. Once the activity has shown 10 or more
	 * new items, both lists are simply cleared and the current adapter refreshed; in that branch
	 * newList is not added. Otherwise there are three passes: drop items absent from newList,
	 * replace matching items in place with their newList object, then append newList entries found
	 * in neither items nor recommendList. Example: items [A,B,C], newList [B',D], recommendList
	 * [D] gives [B']. The second branch does not notify, so callers must refresh afterwards.
	 */
	public void mergeItems(LinkedList<DataVO> newList, LinkedList<DataVO> recommendList) {
		try {
			if (this.activity.newItemsShown>=10) {
				this.activity.displayedItems.clear();
				items.clear();
				if (this.activity.currentListAdapter()!=null) {
					this.activity.currentListAdapter().notifyDataSetChanged();
				}
			}else{
				// Removals are collected and applied after the loop so that indexes stay valid
				// while the list is scanned.
				LinkedList<DataVO> removeList = new LinkedList<DataVO>();
				for (int i =0;i<items.size();i++) {
					//check if cid exist in newlist
					if (!Utils.containsCid(newList, items.get(i).getCid())) {
							removeList.add(items.get(i));
					}else{
						try {
							// The first newList entry with the same cid replaces the old object at
							// index i, so its position in the feed is kept.
							for (int ii =0;ii<newList.size();ii++) {
								if (newList.get(ii).getCid().equals(items.get(i).getCid())) {
									items.remove(i);
									items.add(i, newList.get(ii));
										break;
									}
								}
							}catch(Exception ex) {
							}
						}
					}
				for (int i = 0;i<removeList.size();i++) {
					items.remove(removeList.get(i));
				}
				
				// An entry already present in items, or held in recommendList, is skipped, so each
				// cid appears once and recommended content is not duplicated in the feed.
				for (int i = 0;i<newList.size();i++) {
						if (!Utils.containsCid(items, newList.get(i).getCid())&&
								!Utils.containsCid(recommendList, newList.get(i).getCid())) {
								items.add(newList.get(i));
						}
						
					}
			}
		}catch (Exception ex) {
			
		}
	}
	
	/**
	 * Acts only in bookmark mode; in other modes the call does nothing. After removing the item,
	 * the empty state is decided from the count of currentListAdapter(), not from this adapter.
	 */
	public void removeAt(int pos) {
		try {

			  if (ListActivity.isBookmarkMode) {
				  items.remove(pos);
				  activity.currentListAdapter().notifyDataSetChanged();
				  if (activity.currentListAdapter().getCount()==0) {
					  activity.showStatusText(activity.getResources().getString(R.string.no_bookmarkedContents_available));
				  }else{
					  activity.statusText.setVisibility(View.GONE);
				  }
			 
				}
		}
		catch (Exception ex) {
			
		}
	}
	
	
	/**
	 * Returns null for an out-of-range position instead of throwing. getView then dereferences the
	 * result, so a null item ends in the catch path that returns a placeholder row.
	 */
	@Override
	public DataVO getItem(int pos) {
		try {
			DataVO data = items.get(pos);
			
			return data;
		}catch(Exception ex) {
			return null;
		}
	}
	
	/**
	 * Deletes the item's cached record before removing it from the list; the lookup needs the item
	 * still at pos. The key is the item's inbox_id, matched against the "_cid" column of
	 * inbox_cache_table. Any failure is swallowed and leaves the list unchanged if it happens
	 * before the removal.
	 */
	public void removeItem(int pos) {
		try {
			AppDatabase.getInstance().deleteRecord(items.get(pos).getInbox_id(),"inbox_cache_table", "_cid");
			items.remove(pos);
			activity.currentListAdapter().notifyDataSetChanged();
		}catch(Exception ex) {
		}
	}
	
	/**
	 * Stores a new comment count on the item and redraws, so the label and summary logic in
	 * getView pick it up.
	 */
	public void updateComments(final int pos,int comment) {
		try {
			Utils.logMessage("e", "refereshCommentsData", "setting data");
			items.get(pos).setComments(comment);
			activity.currentListAdapter().notifyDataSetChanged();

		} catch (Exception ex) {
		}
	}
	


	@Override
	public int getCount() {
		return items.size();

	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
	
	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		try {
			Point size = new Point();
			activity.getWindowManager().getDefaultDisplay().getSize(size);
			// Row root width is the display width in pixels with wrap_content height. It is
			// applied to each layout's main_activity_root below.
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(size.x , LinearLayout.LayoutParams.WRAP_CONTENT);
			Utils.logMessage("e", "List Activity", "Getview Called");
			// topBarHeight is overwritten with the header height on every getView call,
			// replacing the screen height stored by the constructor.
			activity.topBarHeight = activity.topBarSection.getLayoutParams().height;
			int loadingheightmargin = Utils.dpToPx(activity, 5);
			// Re-pads the go-to-top image from the header height plus 5dp, since the header height
			// read just above can differ between calls.
			activity.gotoTopImage.setPadding(0, activity.topBarHeight+loadingheightmargin, 10, 0);
			displayWidth = this.activity.getWindowManager().getDefaultDisplay().getWidth();
			leftMargin = Utils.dpToPx(context, 45);
			topMargin = Utils.dpToPx(context, 35);
			ItemHolder holder = new ItemHolder();
			final DataVO data = getItem(position);
			if (AppSession.getInstance().isLoggedIn()) {
				// Logged-in sessions mirror the list size into the activity on each bind.
				activity.totalResultCount = getCount();
			}
			String typeStr = data.getType();
			String typeSubStr =data.getTextSubtype();
			final DataVO datavo = data;
			// Locale.ROOT keeps the upper-casing independent of the device language. A type string
			// with no matching enum constant makes valueOf throw IllegalArgumentException, and a
			// null string throws NullPointerException; both end in the placeholder row.
			Utils.TypeEnumaration type = Utils.TypeEnumaration.valueOf(typeStr.toUpperCase(Locale.ROOT));
			// For logged-in users, an item flagged as a notification is drawn as NOTIFICATION
			// whatever its type string, which routes it to the article layouts.
			if (data.isNotification()&& AppSession.getInstance().isLoggedIn()) {
				type = Utils.TypeEnumaration.valueOf("NOTIFICATION");
			}
			switch (type) {
				case TEXT: {
					// TEXT items with subtype "app_noti" (case-insensitive) use
					// listlayout_survey_new and its title, connector and app icon views. A null
					// subtype throws here and yields the placeholder row.
					if (typeSubStr.equalsIgnoreCase("app_noti")) {
						view = inflater.inflate(R.layout.listlayout_survey_new,parent,false);
						holder.mainRoot = (RelativeLayout)view.findViewById(R.id.main_activity_root);
						try {
							holder.mainRoot.setLayoutParams(layoutParams);
						}catch(Exception ex){

						}
						holder.minsAgo = (TextView) view.findViewById(R.id.minsAgo);
						holder.separator = view.findViewById(R.id.seperatorLine);
						holder.contentModifyDate = (TextView) view.findViewById(R.id.contentModifyDate);
						holder.thumbTitle = (TextView) view.findViewById(R.id.thumbTitle);
						holder.topVertical = (ImageView)view.findViewById(R.id.topVertical);
						holder.middleVertical = (ImageView)view.findViewById(R.id.middleVertical);
						holder.bottomVertical = (ImageView)view.findViewById(R.id.bottomVertical);
						holder.notiAppIcon = (ImageView)view.findViewById(R.id.notiAppIcon);
					} else if (!typeSubStr.equalsIgnoreCase("app_noti")) {
						// All other TEXT items use the plain text layout, whose admin message
						// becomes clickable through the auto-link mask below.
						view = inflater.inflate(R.layout.listlayout_text_new,parent,false);
						holder.mainRoot = (RelativeLayout)view.findViewById(R.id.main_activity_root);
						try {
							holder.mainRoot.setLayoutParams(layoutParams);
						}catch(Exception ex){

						}
						holder.adminMessage =(TextView)view.findViewById(R.id.adminMessage);							
						// Linkify.ALL turns web URLs, email addresses, phone numbers and map
						// addresses in the message into links.
						holder.adminMessage.setAutoLinkMask(Linkify.ALL);
						holder.minsAgo = (TextView) view.findViewById(R.id.minsAgo);
						holder.contentModifyDate = (TextView) view.findViewById(R.id.contentModifyDate);
					} else {
						view = convertView;
					}
					break;
				}
				case S:
					// Inflates listlayout_survey_new and wires the same title, connector and app
					// icon views as the app_noti text row.
					view = inflater.inflate(R.layout.listlayout_survey_new, parent, false);
					holder.mainRoot = (RelativeLayout)view.findViewById(R.id.main_activity_root);
					try {
						holder.mainRoot.setLayoutParams(layoutParams);
					}catch(Exception ex){

					}
					holder.minsAgo = (TextView) view.findViewById(R.id.minsAgo);
					holder.contentModifyDate = (TextView) view.findViewById(R.id.contentModifyDate);
					holder.thumbTitle = (TextView) view.findViewById(R.id.thumbTitle);
					holder.topVertical = (ImageView)view.findViewById(R.id.topVertical);
					holder.middleVertical = (ImageView)view.findViewById(R.id.middleVertical);
					holder.bottomVertical = (ImageView)view.findViewById(R.id.bottomVertical);
					holder.notiAppIcon = (ImageView)view.findViewById(R.id.notiAppIcon);
					break;
				case FORM:
					// Inflates listlayout_form_new with the same set of views as the case above.
					view = inflater.inflate(R.layout.listlayout_form_new, parent, false);
					holder.mainRoot = (RelativeLayout)view.findViewById(R.id.main_activity_root);
					try {
						holder.mainRoot.setLayoutParams(layoutParams);
					}catch(Exception ex){

					}

					holder.minsAgo = (TextView) view.findViewById(R.id.minsAgo);
					holder.contentModifyDate = (TextView) view.findViewById(R.id.contentModifyDate);
					holder.thumbTitle = (TextView) view.findViewById(R.id.thumbTitle);
					holder.topVertical = (ImageView)view.findViewById(R.id.topVertical);
					holder.middleVertical = (ImageView)view.findViewById(R.id.middleVertical);
					holder.bottomVertical = (ImageView)view.findViewById(R.id.bottomVertical);
					holder.notiAppIcon = (ImageView)view.findViewById(R.id.notiAppIcon);
					break;
				case Q:
					// Inflates listlayout_quiz_new, which adds the question count and its caption
					// but has no app icon lookup.
					view = inflater.inflate(R.layout.listlayout_quiz_new, parent, false);
					holder.mainRoot = (RelativeLayout)view.findViewById(R.id.main_activity_root);
					try {
						holder.mainRoot.setLayoutParams(layoutParams);
					}catch(Exception ex){

					}

					holder.minsAgo = (TextView) view.findViewById(R.id.minsAgo);
					holder.contentModifyDate = (TextView) view.findViewById(R.id.contentModifyDate);
					holder.thumbTitle = (TextView) view.findViewById(R.id.thumbTitle);
					holder.noOfQuestions = (TextView) view.findViewById(R.id.no_of_Questions);
					holder.questionsText = (TextView) view.findViewById(R.id.questionsText);
					holder.topVertical = (ImageView)view.findViewById(R.id.topVertical);
					holder.middleVertical = (ImageView)view.findViewById(R.id.middleVertical);
					holder.bottomVertical = (ImageView)view.findViewById(R.id.bottomVertical);
					break;
				case AUDIO:
					view = inflater.inflate(R.layout.listlayout_audio_new, parent, false);
					holder.mainRoot = (RelativeLayout)view.findViewById(R.id.main_activity_root);
					try {
						holder.mainRoot.setLayoutParams(layoutParams);
					}catch(Exception ex){

					}
					holder.minsAgo = (TextView) view.findViewById(R.id.minsAgo);
					holder.contentModifyDate = (TextView) view.findViewById(R.id.contentModifyDate);
					holder.thumbTitle = (TextView) view.findViewById(R.id.thumbTitle);
					holder.playButtonSection = (RelativeLayout) view
							.findViewById(R.id.playButtonSection);
					holder.seekbarSection = (RelativeLayout) view
							.findViewById(R.id.seekbarSection);
					holder.buffering = (TextView) view
							.findViewById(R.id.buffering);
					holder.progressText = (TextView) view
							.findViewById(R.id.progressText);
					holder.duration = (TextView) view
							.findViewById(R.id.duration);
					holder.playButton = (ImageView) view
							.findViewById(R.id.btnPlayAudio);
					ProgressBar progress = (ProgressBar) view
							.findViewById(R.id.progressbar);
					holder.seekBar = (SeekBar) view
							.findViewById(R.id.seekbar);

					// Tapping the play area marks media as active and publishes cid, item and the
					// shared list through AppSession. It then saves the cid info in "cidInfoPref"
					// and opens the content. The closure reads items by the bound position when it
					// runs, while data is the object captured when the row was bound.
					holder.playButtonSection.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							AppSession.getInstance().setMediaActive(true);
							 String cid = items.get(position).getCid();
							 AppSession.getInstance().setCurrentCid(cid);
                             AppSession.getInstance().setCurrentData(items.get(position));
                             AppSession.getInstance().setCurrentList(items);
								SharedPreferences preferences = activity
										.getSharedPreferences("cidInfoPref",
												Context.MODE_PRIVATE);
								Utils.saveCidInfo(activity, preferences,
										data.getCid(), "", position, items);
                             Utils.openContentOnClick(arg0, data, position,activity,true);								
						}
					});
					break;
				case V:
					// Inflates listlayout_video_new, which adds thumbnail, image and full-screen
					// views to the progress views the AUDIO case also uses.
					view = inflater.inflate(R.layout.listlayout_video_new, parent, false);
					holder.mainRoot = (RelativeLayout)view.findViewById(R.id.main_activity_root);
					try {
						holder.mainRoot.setLayoutParams(layoutParams);
					}catch(Exception ex){

					}
					holder.minsAgo = (TextView) view.findViewById(R.id.minsAgo);
					holder.contentModifyDate = (TextView) view.findViewById(R.id.contentModifyDate);
					holder.thumbTitle = (TextView) view.findViewById(R.id.thumbTitle);
					holder.seekbarSection = (RelativeLayout) view
							.findViewById(R.id.seekbarSection);
					holder.buffering = (TextView) view
							.findViewById(R.id.buffering);
					holder.progressText = (TextView) view
							.findViewById(R.id.progressText);
					holder.duration = (TextView) view
							.findViewById(R.id.duration);
					holder.playButton = (ImageView) view.findViewById(R.id.play);
					ProgressBar videoProgress = (ProgressBar) view
							.findViewById(R.id.progressbar);
					holder.seekBar = (SeekBar) view
							.findViewById(R.id.seekbar);

					holder.imageLayout = (RelativeLayout) view
							.findViewById(R.id.imagelayout);
					holder.imageThumbLayout = (ImageThumbLayout) view
							.findViewById(R.id.imageicon);
					holder.fullScreenButton = (ImageView) view.findViewById(R.id.btnFullScreen);
					holder.thumbImageSection  = (RelativeLayout) view.findViewById(R.id.thumbImageSection);

					// Same sequence as the AUDIO play handler, but attached to the play image
					// itself rather than a surrounding section.
					holder.playButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							AppSession.getInstance().setMediaActive(true);
							String cid = items.get(position).getCid();
							AppSession.getInstance().setCurrentCid(cid);
							AppSession.getInstance().setCurrentData(
									items.get(position));
							AppSession.getInstance().setCurrentList(items);
							SharedPreferences preferences = activity
									.getSharedPreferences("cidInfoPref",
											Context.MODE_PRIVATE);
							Utils.saveCidInfo(activity, preferences,
									data.getCid(), "", position, items);
							Utils.openContentOnClick(v, data, position,activity,true);
						}
					});
					break;
				case IG:
					// Inflates listlayout_imagegallery_new with image views and a gallery frame;
					// it has no click handler of its own here.
					view = inflater.inflate(R.layout.listlayout_imagegallery_new, parent, false);
					holder.mainRoot = (RelativeLayout)view.findViewById(R.id.main_activity_root);
					try {
						holder.mainRoot.setLayoutParams(layoutParams);
					}catch(Exception ex){

					}
					holder.minsAgo = (TextView) view.findViewById(R.id.minsAgo);
					holder.contentModifyDate = (TextView) view.findViewById(R.id.contentModifyDate);
					holder.thumbTitle = (TextView) view.findViewById(R.id.thumbTitle);
					holder.imageLayout = (RelativeLayout) view
							.findViewById(R.id.imagelayout);
					holder.imageThumbLayout = (ImageThumbLayout) view
							.findViewById(R.id.imageicon);
					holder.imageGallerySection = (FrameLayout)view.findViewById(R.id.imageGallerySection);

					break;
				case P:
					// Inflates listlayout_presentation_new, which adds titles for two slides.
					view = inflater.inflate(R.layout.listlayout_presentation_new, parent, false);
					holder.mainRoot = (RelativeLayout)view.findViewById(R.id.main_activity_root);
					try {
						holder.mainRoot.setLayoutParams(layoutParams);
					}catch(Exception ex){

					}
					holder.minsAgo = (TextView) view.findViewById(R.id.minsAgo);
					holder.contentModifyDate = (TextView) view.findViewById(R.id.contentModifyDate);
					holder.thumbTitle = (TextView) view.findViewById(R.id.thumbTitle);
					holder.listSlide1Title = (TextView)view.findViewById(R.id.listSlide1_Title);
					holder.listSlide2Title = (TextView)view.findViewById(R.id.listSlide2_Title);
					break;
				case PDF:
					// Inflates listlayout_pdf_new with only the title and date views.
					view = inflater.inflate(R.layout.listlayout_pdf_new, parent, false);
					holder.mainRoot = (RelativeLayout)view.findViewById(R.id.main_activity_root);
					try {
						holder.mainRoot.setLayoutParams(layoutParams);
					}catch(Exception ex){

					}
					holder.minsAgo = (TextView) view.findViewById(R.id.minsAgo);
					holder.contentModifyDate = (TextView) view.findViewById(R.id.contentModifyDate);
					holder.thumbTitle = (TextView) view.findViewById(R.id.thumbTitle);
					break;

				// These three types share one row. The layout with an image is chosen when the
				// trimmed thumbnail URL is non-empty, and a text-only article layout otherwise. A
				// null thumbnail URL throws and yields the placeholder row.
				case NOTIFICATION:
				case N:
				case ARTICLE: {
					if (!TextUtils.isEmpty(data.getThumburl().trim())) {
						view = inflater.inflate(R.layout.listlayout_webarticle_new_new, parent,false);
					} else {
						view = inflater.inflate(R.layout.listlayout_webarticle_new_new_article, parent, false);
					}
					holder.mainRoot = (RelativeLayout)view.findViewById(R.id.main_activity_root);
					try {
						holder.mainRoot.setLayoutParams(layoutParams);
					}catch(Exception ex){
						Utils.logException(ex, "getView", "ListAdapter");
					}
					holder.imageLayout = (RelativeLayout) view
							.findViewById(R.id.imagelayout);
					holder.textLinkSection = (RelativeLayout) view
							.findViewById(R.id.textLinkSection);
					holder.minsReadSection = (RelativeLayout) view
							.findViewById(R.id.minsReadSection);
					holder.overlayImage = view.findViewById(R.id.overlay_list_image);
					holder.minsAgo = (TextView) view.findViewById(R.id.minsAgo);
					holder.contentModifyDate = (TextView) view.findViewById(R.id.contentModifyDate);
					holder.minsReadOverlay = (TextView)view.findViewById(R.id.minsReadOverlay);
					holder.adminMessage = (TextView) view.findViewById(R.id.adminMessage);
					holder.imageThumbLayout = (ImageThumbLayout) view
							.findViewById(R.id.imageicon);
					holder.thumbTitle = (TextView) view
							.findViewById(R.id.thumbTitle);
					holder.thumbLink = (TextView) view
							.findViewById(R.id.thumbLink);
					holder.thumbImageSection  = (RelativeLayout) view.findViewById(R.id.thumbImageSection);
					holder.topVertical = (ImageView)view.findViewById(R.id.topVertical);
					holder.middleVertical = (ImageView)view.findViewById(R.id.middleVertical);
					holder.bottomVertical = (ImageView)view.findViewById(R.id.bottomVertical);
					holder.notiAppIcon = (ImageView)view.findViewById(R.id.notiAppIcon);
					// The holder is stored on the view only for this group and EMBED.
					view.setTag(holder);
					break;
				}

				case EMBED: {
					// Same structure as the article group, except that an empty thumbnail selects
					// the embed fallback layout.
					if (!TextUtils.isEmpty(data.getThumburl().trim())) {
						view = inflater.inflate(R.layout.listlayout_webarticle_new_new, parent,false);
					} else {
						view = inflater.inflate(R.layout.listlayout_webarticle_new_new_embed, parent,false);
					}
					holder.mainRoot = (RelativeLayout)view.findViewById(R.id.main_activity_root);
					try {
						holder.mainRoot.setLayoutParams(layoutParams);
					}catch(Exception ex){
						Utils.logException(ex, "getView", "ListAdapter");
					}
					holder.imageLayout = (RelativeLayout) view
							.findViewById(R.id.imagelayout);
					holder.textLinkSection = (RelativeLayout) view
							.findViewById(R.id.textLinkSection);
					holder.minsReadSection = (RelativeLayout) view
							.findViewById(R.id.minsReadSection);
					holder.overlayImage = view.findViewById(R.id.overlay_list_image);
					holder.minsAgo = (TextView) view.findViewById(R.id.minsAgo);
					holder.contentModifyDate = (TextView) view.findViewById(R.id.contentModifyDate);
					holder.minsReadOverlay = (TextView)view.findViewById(R.id.minsReadOverlay);
					holder.adminMessage = (TextView) view.findViewById(R.id.adminMessage);
					holder.imageThumbLayout = (ImageThumbLayout) view
							.findViewById(R.id.imageicon);
					holder.thumbTitle = (TextView) view
							.findViewById(R.id.thumbTitle);
					holder.thumbLink = (TextView) view
							.findViewById(R.id.thumbLink);
					holder.thumbImageSection  = (RelativeLayout) view.findViewById(R.id.thumbImageSection);
					holder.topVertical = (ImageView)view.findViewById(R.id.topVertical);
					holder.middleVertical = (ImageView)view.findViewById(R.id.middleVertical);
					holder.bottomVertical = (ImageView)view.findViewById(R.id.bottomVertical);
					holder.notiAppIcon = (ImageView)view.findViewById(R.id.notiAppIcon);
					view.setTag(holder);
					break;
				}

				default:
					// unsupported types get a hidden row
					view = inflater
					.inflate(R.layout.listlayout_webarticle_new_new, parent, false);
					// The row is still wired like any other below, so its shared views must exist
					// in this layout; it is just never shown.
					holder.mainRoot = (RelativeLayout)view.findViewById(R.id.main_activity_root);
					try {
						holder.mainRoot.setLayoutParams(layoutParams);
					}catch(Exception ex){
						Utils.logException(ex, "getView", "ListAdapter");
					}
					view.setVisibility(View.GONE);

			}
			
			
			// These lookups apply to every layout. Only typeTagView is null-checked. The others
			// are used without a check, so a layout missing any of them throws and the row becomes
			// the placeholder.
			holder.headerSection = (RelativeLayout)view.findViewById(R.id.headerSection);
			holder.listEndIndicator = (ImageView) view.findViewById(R.id.listEndIndicator);
			ImageView readUnreadImage = (ImageView)view.findViewById(R.id.read_unread_overlay);
			holder.readUnreadText = (TextView)view.findViewById(R.id.read_unread_textview);
			holder.deleteCardSection = (RelativeLayout)view.findViewById(R.id.deleteCardSecton);//delete icon associated relative layout
			holder.hoursAgo = (TextView)view.findViewById(R.id.hoursAgo);
			holder.typeTagView = (TextView)view.findViewById(R.id.tv_type_tag);
			if(holder.typeTagView != null ){
				holder.typeTagView.setTypeface(ListActivity.semiBoldFont);
			}
			holder.recommendUserLayout = (RelativeLayout)view.findViewById(R.id.recommendUserLayout);
			// For logged-in users, the unread label shows only on unread non-notification items.
			// Notification rows instead hide both the time-ago text and the delete control.
			if (AppSession.getInstance().isLoggedIn()) {
				if (!data.isNotification()) {
					if (data.isRead()) {

						holder.readUnreadText.setVisibility(View.GONE);
					}else {
						if (!data.isRead()) {
							holder.readUnreadText.setVisibility(View.VISIBLE);

						}
					}
				}else{
					
					holder.hoursAgo.setVisibility(View.GONE);
					holder.deleteCardSection.setVisibility(View.GONE);
				}
				
				// Logged-in rows also collect the recommend and comment-by views, which go into
				// the holder handed to bindView.
				holder.commentByLayoutUser = (RelativeLayout)view.findViewById(R.id.commentByLayoutUser);
				RelativeLayout containerLayout = (RelativeLayout)view.findViewById(R.id.containerLayout);
				holder.userImageSection1 = (RelativeLayout)view.findViewById(R.id.userImageSection1);
				holder.userImageSection2 = (RelativeLayout)view.findViewById(R.id.userImageSection2);
				holder.commentByUserImageSection = (RelativeLayout)view.findViewById(R.id.commentByUserImageSection);
				holder.recommendSeparator = view.findViewById(R.id.recommendSeperator);
				holder.userImage1 = (ImageThumbLayout)view.findViewById(R.id.userImage1);
				holder.userImage2 = (ImageThumbLayout)view.findViewById(R.id.userImage2);
				holder.commentByUserImage = (ImageThumbLayout)view.findViewById(R.id.commentByUserImage);
				holder.recommendPlusCount = (TextView)view.findViewById(R.id.recommend_user_plus_count);
				holder.recommendIcon = (ImageView)view.findViewById(R.id.imgRecommend);
				holder.commentText = (TextView)view.findViewById(R.id.txtComment);
				
				// An empty modify date hides the time-ago text; a null date throws and leads to
				// the placeholder row.
				if (!data.getModify_date().equals("")) {	
					holder.hoursAgo.setText(Utils.getTimeAgo(activity, data.getModify_date()));
			    }else{
				holder.hoursAgo.setVisibility(View.GONE);
				}
				
			}else {
				// Logged-out users never see the delete control or the time-ago text in the
				// header.
				holder.deleteCardSection.setVisibility(View.GONE);
				holder.hoursAgo.setVisibility(View.GONE);
			}

				holder.likesCommentSection = (RelativeLayout) view.findViewById(R.id.likesCommentSection);
				holder.commentsText = (TextView) view.findViewById(R.id.commentsText);
				holder.likesText = (TextView) view.findViewById(R.id.LikesText);
				holder.commentLabel = (TextView)view.findViewById(R.id.tvCommentLabel);
				holder.likesLabel = (TextView)view.findViewById(R.id.tv_likes);
				holder.bottomLinearLayout = (LinearLayout) view.findViewById(R.id.bottomLinearLayout);
				holder.commentSection = (RelativeLayout) view .findViewById(R.id.commentSection);
				holder.likeSection = (RelativeLayout) view.findViewById(R.id.likeSection);
				holder.bookmarkButton = (ImageView) view
						.findViewById(R.id.btnBookmark);
				holder.likeButton = (ImageView) view.findViewById(R.id.btnLike);
				holder.bookmarkSection = (RelativeLayout) view
						.findViewById(R.id.bookmarkSection);
				holder.recommendSection = (RelativeLayout) view.findViewById(R.id.recommendSection);
				holder.newBottomBarLayout = (RelativeLayout)view.findViewById(R.id.newBottomBarLayout);
				holder.separator = view.findViewById(R.id.seperator);
				
				// Gives each tappable section the button_pressed background so taps show feedback.
				holder.commentSection.setBackgroundResource(R.drawable.button_pressed);
				holder.recommendSection.setBackgroundResource(R.drawable.button_pressed);
				holder.likeSection.setBackgroundResource(R.drawable.button_pressed);
				holder.bookmarkSection.setBackgroundResource(R.drawable.button_pressed);
				holder.likesCommentSection.setBackgroundResource(R.drawable.button_pressed);
				holder.deleteCardSection.setBackgroundResource(R.drawable.button_pressed);

				holder.commentsText.setTypeface(ListActivity.mediumFont);
				holder.likesText.setTypeface(ListActivity.mediumFont);

				// Exactly 1 gives the singular label and more than 1 the plural. A count of 0
				// leaves whatever text the layout already holds.
				if (data.getComments() == 1) {
					holder.commentLabel.setText("Comment");
				} else
					if (data.getComments() > 0) {
						holder.commentLabel.setText("Comments");
					}

				if (data.getLikes() == 1) {
					holder.likesLabel.setText("Like");
				} else if (data.getLikes()  > 0) {
					holder.likesLabel.setText("Likes");
				}
				holder.commentLabel.setTypeface(ListActivity.mediumFont);
				holder.likesLabel.setTypeface(ListActivity.mediumFont);
				// The social bar hides only when appInfo is present and disallows social features.
				// Without appInfo it is shown.
				if (appInfo != null) {
					if (appInfo.isAllowSocial()) {
						holder.newBottomBarLayout.setVisibility(View.VISIBLE);
					} else {
						holder.newBottomBarLayout.setVisibility(View.GONE);
					}
				} else {
					holder.newBottomBarLayout.setVisibility(View.VISIBLE);
				}

				holder.hoursAgo.setTypeface(ListActivity.mediumFont);
				holder.contentModifyDate.setTypeface(ListActivity.mediumFont);
				// Only the first row is pushed down, by the header height plus half of 5dp in
				// integer pixels. For example, a 150px header with dpToPx(5) of 15 gives a top
				// padding of 150 + 7 = 157.
				if (position==0) {
					view.setPadding(0, activity.topBarHeight+Utils.dpToPx(activity, 5)/2, 0, 0);
				}
			ApiClient apiClient = activity.apiClient;

				// Content such as titles, thumbnails and counts is filled in by the activity's
				// ApiClient. It receives the holder and the margins and width computed above.
				apiClient.bindView(view,data,data.getType(),thumbLoader,activity,AppSession.getInstance().isLoggedIn(),holder,displayWidth,leftMargin,topMargin,bottomMargin);


			// The summary stays INVISIBLE rather than GONE when there are no likes or comments, so
			// the row keeps the same height.
			if (data.getLikes()>0 || data.getComments()>0) {
				holder.likesCommentSection.setVisibility(View.VISIBLE);
			}else {
				holder.likesCommentSection.setVisibility(View.INVISIBLE);
			}

			// Tapping the likes and comments summary opens the comments dialog. The dialog gets
			// uid, cid, channel id, counts and position as string extras, with request code 20.
			// The current cid and item are placed in AppSession first so the dialog can read them.
			// Outside knowledge-base mode, if startActivityForResult throws, a plain startActivity
			// is used and no result comes back.
			holder.likesCommentSection.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Intent commentsDialog = new Intent(activity, CommentsDialogThemeActivity.class);

					activity.userUid = AppDatabase.getInstance().getUserId(activity.deviceId);
					AppSession.getInstance().setCurrentCid(datavo.getCid());
					AppSession.getInstance().setCurrentData(items.get(position));
					commentsDialog.putExtra("uid", activity.userUid);
					commentsDialog.putExtra("cid", AppSession.getInstance().getCurrentCid());
					commentsDialog.putExtra("channel_id", activity.channelId);
					commentsDialog.putExtra("likesCount", ""+datavo.getLikes());
					commentsDialog.putExtra("commentsCount", ""+datavo.getComments());
					commentsDialog.putExtra("listItemPosition", ""+position);

					if (AppSession.getInstance().isKnowledgeBaseMode()) {
						commentsDialog.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						activity.startActivityForResult(commentsDialog, 20);
					}else{
						try {
							activity.startActivityForResult(commentsDialog,
							20);
						}catch (Exception ex) {
							activity.startActivity(commentsDialog);
						}

					}
				}
			});
			
			// In bookmark mode every row shows the filled icon. Otherwise the icon follows the
			// stored bookmark state for the cid.
			if(ListActivity.isBookmarkMode) {
				holder.bookmarkButton.setImageResource(R.drawable.ic_bookmark_filled_new);
			}else{
					   if (AppDatabase.getInstance().isBookmarked(items.get(position).getCid())) {
					holder.bookmarkButton
							.setImageResource(R.drawable.ic_bookmark_filled_new);

				} else {
					holder.bookmarkButton
							.setImageResource(R.drawable.ic_bookmark_outline_new);
				}
			}
			//like
			if (!AppDatabase.getInstance().isLiked(items.get(position).getCid())) {
				holder.likeButton.setImageResource(R.drawable.ic_like_outline);
			} else {
				holder.likeButton.setImageResource(R.drawable.ic_like_filled);

			}
			
			//comment click listener of each cell in listview
			holder.commentSection.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{					
					Intent commentsDialog = new Intent(activity, CommentsDialogThemeActivity.class);
					activity.userUid = AppDatabase.getInstance().getUserId(activity.deviceId);
					AppSession.getInstance().setCurrentCid(datavo.getCid());
					AppSession.getInstance().setCurrentData(items.get(position));
					commentsDialog.putExtra("uid", activity.userUid);
					commentsDialog.putExtra("cid", AppSession.getInstance().getCurrentCid());
					commentsDialog.putExtra("channel_id", activity.channelId);
					commentsDialog.putExtra("likesCount", ""+datavo.getLikes());
					commentsDialog.putExtra("commentsCount", ""+datavo.getComments());
					commentsDialog.putExtra("listItemPosition", ""+position);
					Utils.isPaused = true;
					if (AppSession.getInstance().isKnowledgeBaseMode()) {
						Utils.logMessage("d", "onClick", "starting commentdialog activity for knowledgefeed"+activity.isFirstLoad);
						activity.startActivityForResult(commentsDialog, 20);
					}else{
						try {
							activity.startActivityForResult(commentsDialog,
								20);
						}catch (Exception ex) {
							activity.startActivityForResult(commentsDialog, 20);
						}
					}
            }
			});
			
			// Opens the user list for the content only when the item allows recommending;
			// otherwise it shows a short toast.
			holder.recommendSection.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(datavo.isCan_recommend()) {
					Intent i = new Intent(activity, UserListActivity.class);
					i.putExtra("ContentId", items.get(position).getCid());
					activity.startActivity(i);
					
					} else { Toast.makeText(activity,
							activity.getResources().getString(R.string.content_not_recommendable),
							Toast.LENGTH_SHORT).show();}
				}
			});
			
			

			//like click listener of each cell in listview
			holder.likeSection.setOnClickListener(new View.OnClickListener() {
				// Holds the count computed in the last tap. It is passed to updateLikes after the
				// request is sent.
				long likeCount ;
				@Override
				public void onClick(View v) {
					// When seamless data is not allowed, the tap does nothing at all: no icon
					// change and no request.
					if (!Utils.isSeamlessDataAllowed(activity.getApplicationContext())) {
						return;
					}
					int status;
					// Toggles from the stored like state. Unliking gives status 0 and one fewer
					// like, floored at 0; liking gives status 1 and one more like. Example: 0
					// likes while still marked liked gives -1, which is clamped to 0.
					if (AppDatabase.getInstance().isLiked(items.get(position).getCid())) {
						holder.likeButton.setImageResource(R.drawable.detail_likes);
						status = 0;
						items.get(position).setFav(false);
						likeCount = items.get(position).getLikes();
						likeCount-=1;
						likeCount = likeCount >= 0 ? likeCount : 0;
						items.get(position).setLikes(likeCount);
					} else {
						holder.likeButton.setImageResource(R.drawable.ic_like_filled);
						status = 1;
						items.get(position).setFav(true);
						likeCount = items.get(position).getLikes();
						likeCount+=1;
						likeCount = likeCount >= 0 ? likeCount : 0;
						items.get(position).setLikes(likeCount);
					}
					
					// The database is updated before the request is sent, so the redraw triggered
					// next already reads the new like state.
					AppDatabase.getInstance().updateLikeCount(items.get(position).getCid(), status, (int)items.get(position).getLikes());
					activity.currentListAdapter().notifyDataSetChanged();
					Utils.sendLikeRequest(activity, items.get(position).getCid(),
							activity.userUid,
							activity.channelId,
							String.valueOf(status), "setLike");
					// Passes the clamped count on so updateLikes can also write it into stored
					// content records.
					activity.currentListAdapter().updateLikes(position, (int) likeCount);

				}
			});
			
			
			// Flips the bookmark in the database and on the item, then sends a setBookmark request
			// to Community.aspx with task code 276. The request body is
			// {"type":"setBookmark","data":{channel_id,uid,cid,bookmark_status}}, with status "0"
			// to remove and "1" to add. Inside this handler the local String data hides the outer
			// DataVO data. If building the JSON throws, the body stays an empty string and the
			// task is still started.
			holder.bookmarkSection.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Utils.isSeamlessDataAllowed(activity.getApplicationContext())) {
						return;
					}
					if (AppDatabase.getInstance().isBookmarked(items.get(position).getCid())) {
						holder.bookmarkButton.setImageResource(R.drawable.ic_bookmark_outline_new);
						items.get(position).setBookMarked(false);
						AppDatabase.getInstance().setBookmarkState(items.get(position).getCid(), 0);

						JSONObject jobj; 
						String data = "";
						try {
							jobj = new JSONObject();
							jobj.put("type","setBookmark");
							JSONObject dataobj = new JSONObject();
							dataobj.put("channel_id", activity.channelId);
							dataobj.put("uid",activity.userUid);
							dataobj.put("cid", items.get(position).getCid());
							dataobj.put("bookmark_status", "0");
							jobj.put("data", dataobj);
							data = jobj.toString();
							Utils.logMessage("d", "request json", "=="+data);
						} catch (Exception e) {
						}
						Utils.startDataDownloadTask(items.get(position),
								activity, data,
								"Community.aspx", 276, position);
					} else {
						holder.bookmarkButton.setImageResource(R.drawable.ic_bookmark_filled_new);
						items.get(position).setBookMarked(true);
						AppDatabase.getInstance().setBookmarkState(items.get(position).getCid(), 1);

						JSONObject jobj; 
						String data = "";
						try {
							jobj = new JSONObject();
							jobj.put("type","setBookmark");
							JSONObject dataobj = new JSONObject();
							dataobj.put("channel_id", activity.channelId);
							dataobj.put("uid",activity.userUid);
							dataobj.put("cid", items.get(position).getCid());
							dataobj.put("bookmark_status", "1");
							jobj.put("data", dataobj);
							data = jobj.toString();
							Utils.logMessage("d", "request json", "=="+data);
						} catch (Exception e) {
						}
						Utils.startDataDownloadTask(items.get(position),
								activity, data,
								"Community.aspx", 276, position);
					}					
				}
			});
			
			

			// Only logged-in users get the confirmation. It receives the item's inbox_id and
			// position so the activity can delete the right card.
			holder.deleteCardSection.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {			

					if (AppSession.getInstance().isLoggedIn()) {
						activity.showDeleteConfirmation(activity, true, items.get(position).getInbox_id(), position);
					}
					
				}
			});
		
			// A row tap first publishes the item and list through AppSession. While the filter or
			// category list is open, the tap only slides those lists away and does not open the
			// content. Otherwise it saves the cid info and opens the content. In both cases a
			// logged-in user's item is then marked read and this adapter refreshed.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view_) {
					if(activity.searchLayout.getVisibility() == View.VISIBLE) {
						activity.hideKeyboard();
					}

					String cid = items.get(position).getCid();
					AppSession.getInstance().setCurrentCid(cid);
                    AppSession.getInstance().setCurrentData(items.get(position));
                    AppSession.getInstance().setCurrentList(items);
                    
					if (activity.filterListView.getVisibility() == View.VISIBLE || activity.categoriesListView.getVisibility() == View.VISIBLE) {
						if (activity.categoriesListView.getVisibility() == View.VISIBLE) {
							activity.categoriesListView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_bottom_to_top));
							activity.categoriesListView.setVisibility(View.GONE);
						}
						if (activity.filterListView.getVisibility() == View.VISIBLE) {
							activity.filterListView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_bottom_to_top));
							activity.filterListView.setVisibility(View.GONE);
						}
					} else {
						SharedPreferences preferences   =   activity.getSharedPreferences("cidInfoPref", Context.MODE_PRIVATE);
						Utils.saveCidInfo(activity, preferences, datavo.getCid(),"", position, items);
						Utils.openContentOnClick(view_, datavo, position,activity,true);
					}

					{
						try {
							if (AppSession.getInstance().isLoggedIn()) {
								items.get(position)
										.setRead(true);
								holder.readUnreadText
										.setVisibility(View.GONE);

								notifyDataSetChanged();
							}
						} catch (Exception ex) {
							Utils.reportError(9078, "Error in set isReadinbox setOnClickListener ListActivity:" + ex.toString(), AppSession.getInstance()
									.getDeviceId(activity), activity, ex);
						}
					}

				}
			});
			// For logged-out users, rows other than TEXT and NOTIFICATION show the time-ago text
			// in contentModifyDate. When the date is empty it hides that view, unless minsAgo is
			// visible.
			if (!AppSession.getInstance().isLoggedIn()) {
				if((type != Utils.TypeEnumaration.TEXT)&&( type != Utils.TypeEnumaration.NOTIFICATION)) {
					if (!datavo.getModify_date().equals("")) {
						holder.contentModifyDate.setText(Utils.getTimeAgo(activity, datavo.getModify_date()));
					}else{
						if (holder.minsAgo.getVisibility()!=View.VISIBLE) {
							holder.contentModifyDate.setVisibility(View.GONE);
						}
					}
				}else{
					holder.contentModifyDate.setVisibility(View.GONE);
				}
				
			}else{
				// For logged-in users, tapping the recommend-user area of a notification opens the
				// comments dialog with a comment count of "1" and request code 10. It adds
				// NEW_TASK after the first load and MULTIPLE_TASK on non-tablet sessions. For
				// other items, it copies the item's recommended-by list into the activity and
				// opens the reshared-author dialog.
				holder.recommendUserLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(datavo.isNotification()) {
							Intent commentsIntent = new Intent(activity, CommentsDialogThemeActivity.class);
						    activity.userUid = AppDatabase.getInstance().getUserId(activity.deviceId);
						    	AppSession.getInstance().setCurrentCid(datavo.getCid());
								AppSession.getInstance().setCurrentData(items.get(position));
						    commentsIntent.putExtra("uid", activity.userUid);
						    commentsIntent.putExtra("cid", AppSession.getInstance().getCurrentCid());
						    commentsIntent.putExtra("channel_id", activity.channelId);
						    commentsIntent.putExtra("likesCount", "" + datavo.getLikes());
						    commentsIntent.putExtra("commentsCount", "" + 1);
						    commentsIntent.putExtra("listItemPosition", ""+position);
								if (!activity.isFirstLoad) {
									commentsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								}
								if (!AppSession.getInstance().isTabletMode()) {
									commentsIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							    }
							    
								try {
									activity.startActivityForResult(commentsIntent,
											10);
								}catch (Exception ex) {
									activity.startActivity(commentsIntent);
								}

						}else{
							// The activity's list is cleared and refilled, not replaced, so any
							// holder of that list object sees the new entries.
							activity.recommendedByList.clear();
							for(int i=0;i<datavo.getRecommendedBYList().size();i++){

								activity.recommendedByList.add(datavo.getRecommendedBYList().get(i));
							}
							activity.showResharedAuthorDialog(items.get(position).getCid(), position);
						}
						
					}
				});
				 
				// Logged-in rows keep the date view's space while minsAgo is visible and collapse
				// it otherwise.
				if(holder.minsAgo.getVisibility() == View.VISIBLE) {
					holder.contentModifyDate.setVisibility(View.INVISIBLE);
				}else {
					holder.contentModifyDate.setVisibility(View.GONE);
				}

				 
			}
			return view;
		}catch(Exception ex) {
			// a row that fails to bind is replaced by a spacer (first row) or a hidden row
			View emptyItemView = view;
			try {
				// The placeholder is 1 pixel wide. For the first row it is as tall as the header
				// plus 5dp and stays invisible, so later rows still clear the top bar. Other rows
				// get a hidden 1dp view. If inflation itself fails, the incoming convertView is
				// returned unchanged.
				emptyItemView =inflater.inflate(R.layout.listlayout_webarticle_new_new, parent, false);
				emptyItemView.getLayoutParams().width = 1;
				if (position==0) {
					emptyItemView.getLayoutParams().height = activity.topBarHeight+Utils.dpToPx(activity, 5);
					emptyItemView.setVisibility(View.INVISIBLE);
				}else {
					emptyItemView.getLayoutParams().height = Utils.dpToPx(activity, 1);
					emptyItemView.setVisibility(View.GONE);
				}
			}catch (Exception inflateEx) {
			}

			Utils.logException(ex, "", "");
			// The failure is logged and reported with code 9078 before the placeholder is
			// returned.
			Utils.reportError(9078, "Error in setOnClickListener ListActivity:" + ex.toString(), AppSession.getInstance()
						.getDeviceId(activity), activity, ex);
			return emptyItemView;
		}
	
	}
	
	
	/**
	 * Stores the clamped like count on the item, redraws, then writes the count into stored
	 * content. Negative input becomes 0. A downloaded record for the cid takes priority, then a
	 * cached one, and otherwise the list item itself. The chosen DataVO is saved, and its likes
	 * are copied onto the stored content record.
	 */
	public void updateLikes(final int pos,final int likes) {
		try {
			Utils.logMessage("d", "refereshLikesData", "setting data");
			 
			int likesCount = likes;
			if (likesCount < 0){
				likesCount = 0;
			}
			items.get(pos).setLikes(likesCount);
			activity.currentListAdapter().notifyDataSetChanged();
			DataVO datavo = new DataVO();
			LongJsonVODownloadsDb votofetch = AppDatabase.getInstance().getDownloadedContent(
					items.get(pos).getCid());
			LongJsonVO longjson = AppDatabase.getInstance().getCachedContent(items.get(pos).getCid());

		    	if (votofetch!=null && votofetch.getCidFromDB().equalsIgnoreCase(items.get(pos).getCid())) {

 					try {
						datavo = votofetch.fnGetDataVO();
						// This local items is the session data store and hides the adapter's
						// field. The fetched copy is moved to the end of the store when its cid is
						// already present, or appended when it is not.
						LinkedList<DataVO> items = AppSession.getInstance().getDataStore().getMap();

						if((Utils.containsCid(items, datavo.getCid()))){

							items.remove(datavo);
							items.add(datavo);

						} else{

							items.add(datavo);
						}

					} catch (Exception ex) {
					}


				} else if(longjson!=null && longjson.getCidFromDB().equalsIgnoreCase(items.get(pos).getCid())){

		    		try {
						datavo = longjson.fnGetDataVO();
						// Same store update as the downloaded branch, using the cached copy
						// instead.
						LinkedList<DataVO> items = AppSession.getInstance().getDataStore().getMap();

						if((Utils.containsCid(items, datavo.getCid()))){

							items.remove(datavo);
							items.add(datavo);
						} else{

							items.add(datavo);
						}

					} catch (Exception ex) {
					}

				}else{
					datavo = items.get(pos);
				}

			// The content record is saved, read back, given the chosen item's likes and written
			// again. A null read-back throws and is only logged.
			AppDatabase.getInstance().saveContentData(datavo.getCid(), datavo);
			DataVO datavoBookMarked = AppDatabase.getInstance().getContentData(datavo.getCid());
			datavoBookMarked.setLikes(datavo.getLikes());

			AppDatabase.getInstance().updateContent(datavo.getCid(), datavoBookMarked);


		} catch (Exception ex) {
				Utils.logMessage("e", "ListAdapter", "refereshLikesData: ");
		}
	
	}

	/**
	 * Works only when the item's feed author is not the current user. It loads the reshare authors
	 * for the cid and, when isAdd is set and the user is missing, appends an entry built from the
	 * session's user profile. The list is saved back even when unchanged. Its size becomes the
	 * item's plus count: two existing authors plus the user gives "3".
	 */
	public void updateAlsoSeenBy(final int pos ,boolean isAdd) {
		Utils.logMessage("d", "inside alsoSeenByCount", "setting data");
		try {
			String feedId = items.get(pos).getFeed_id();
			String cid = items.get(pos).getCid();
			if (!items.get(pos).getFeedAuthorUserId().equals(AppSession
					.getInstance().getUserId())) {
				List<KnowledgeFeedReshareAuthors> resharedAuthorList = AppDatabase.getInstance().getReshareAuthors(cid);
				if (isAdd) {
					boolean isContainsCurrentLoginAuthor = false;
					for (int i=0;i<resharedAuthorList.size();i++) {
						if (resharedAuthorList.get(i).getUserId().equals(AppSession
								.getInstance().getUserId())) {
							isContainsCurrentLoginAuthor = true;
						}
					}
					if (!isContainsCurrentLoginAuthor) {
						KnowledgeFeedReshareAuthors authors = new KnowledgeFeedReshareAuthors();
						authors.setUserId(AppSession
								.getInstance().getUserId());
						authors.setUserName( AppSession
								.getInstance().getMetaVO().getUserVO().getName());
						authors.setUserProfileUrl(AppSession
								.getInstance().getMetaVO().getUserVO().getUser_profile_image());
						resharedAuthorList.add(authors);
					}
				}
				AppDatabase.getInstance().saveReshareAuthors(feedId, cid, resharedAuthorList);
				items.get(pos).setUserPlusCount(""+resharedAuthorList.size());
				activity.currentListAdapter().notifyDataSetChanged();
				
			} 

		} catch (Exception ex) {

		}

	}
	/**
	 * Flips only the stored bookmark state for the cid and redraws. The item's own flag is not
	 * changed and no request is sent; getView picks up the new state from the database lookup.
	 */
	public void toggleBookmark(int position) {
		try {
			if (AppDatabase.getInstance().isBookmarked(items.get(position).getCid())) {
				AppDatabase.getInstance().setBookmarkState(items.get(position).getCid(), 0);
			} else {
				AppDatabase.getInstance().setBookmarkState(items.get(position).getCid(), 1);
			}
			activity.currentListAdapter().notifyDataSetChanged();
		} catch (Exception ex) {

		}
	}



}
