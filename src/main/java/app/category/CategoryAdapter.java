/*
 * Shows a searchable list of categories and action buttons, each row with a decoded name and a
 * remotely loaded image, and opens the matching screen when a row is tapped. The constructor keeps
 * its own copy of every item, while the displayed list is the caller's own list; filter clears
 * that list and refills it from the copy. getCount, getItem and getView read only the displayed
 * list. A tap goes through openCategory, which picks the target activity from the item's type and
 * description, starts it and records the access with a content download task.
 */
package app.category;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.activities.CategoryDialogThemeActivity;
import com.cysaro.dronalite.activities.ListActivity;
import com.cysaro.dronalite.activities.NativeAppConnect;
import com.cysaro.dronalite.activities.SearchAppsActivity;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.ijp.R;

import app.image.ImageLoader;
import app.notification.AppSession;

import java.util.ArrayList;
import java.util.Locale;

public class CategoryAdapter extends BaseAdapter {
	public Context context ;
	/**
	 * Master copy filled once in the constructor; filter reads from it, so it must stay separate
	 * from filteredItems.
	 */
	public ArrayList<CategoryVO> allItems;
	/**
	 * The same list object the caller passed in, not a copy, so filtering also changes the
	 * caller's list.
	 */
	public ArrayList<CategoryVO> filteredItems;
	public LayoutInflater inflater;
	public Typeface typeface;

	/**
	 * Copies the items into allItems before any filtering, because the first filter call clears
	 * filteredItems and with it the caller's list.
	 */
	public CategoryAdapter(Context parent, ArrayList<CategoryVO> category) {
		this.context = parent;
		filteredItems = category;
		this.inflater = LayoutInflater.from(context);
		this.allItems = new ArrayList<CategoryVO>();
		this.allItems.addAll(category);
		typeface = Typeface.createFromAsset(context.getAssets(), "Montserrat_SemiBold.ttf");

	}

	/**
	 * Matches the query, lower-cased with the default locale, as a substring of name, whats_new or
	 * plugin description. For example "Map" becomes "map" and matches an item named "Maps". An
	 * empty query restores every item, hidden ones included, and skips the empty-state callback. A
	 * non-empty query calls SearchAppsActivity.updateEmptyState, so the context must then be that
	 * activity or the cast throws.
	 */
	public void filter(String charText) {
		charText = charText.toLowerCase(Locale.getDefault());
		// Safe to clear first only because the loop below iterates allItems, a separate list.
		this.filteredItems.clear();
		if (charText.length() == 0) {
			this.filteredItems.addAll(this.allItems);
		} else {
			for (CategoryVO item : this.allItems) {
				// Hidden items and everything inside a hidden folder are left out of search
				// results, but only when the query is non-empty.
				if (item.getIsHidden() == 0) {
					if (item.getName().toLowerCase(Locale.getDefault())
							.contains(charText)
							|| item.getWhats_new()
									.toLowerCase(Locale.getDefault())
									.contains(charText)
							|| item.getPlugin_description().toLowerCase(Locale.getDefault())
									.contains(charText)) {
						
						// A top-level match is marked as outside any folder, which clears flags
						// left on it by an earlier search.
						item.setInFolder(false);
						item.setFolderCatId("");
						this.filteredItems.add(item);
					}
					
					// Folders also contribute their matching action buttons and categories
					if (item.getDescription().equalsIgnoreCase("folderview")) {
						// A folder's children are searched even when the folder itself did not
						// match, so a child can appear without its folder.
						ArrayList<CategoryVO> tempActionButton = item.getActionarray();
						for (CategoryVO actionButtonItem : tempActionButton) {
							if (actionButtonItem.getName().toLowerCase(Locale.getDefault()).contains(charText)
									|| actionButtonItem.getWhats_new().toLowerCase(Locale.getDefault()).contains(charText)
									|| actionButtonItem.getPlugin_description().toLowerCase(Locale.getDefault()).contains(charText)) {
								
								// Records the parent folder so openCategory can pass the folder id
								// as catId and the child's id as folderCategoryId.
								actionButtonItem.setInFolder(true);
								actionButtonItem.setFolderCatId(item.getCategoryId());
								this.filteredItems.add(actionButtonItem);
							}

						}
						ArrayList<CategoryVO> tempCategoryButton = item.getCategoryarray();
						for (CategoryVO categoryItem : tempCategoryButton) {
							if (categoryItem.getName().toLowerCase(Locale.getDefault()).contains(charText)
									|| categoryItem.getWhats_new().toLowerCase(Locale.getDefault()).contains(charText)
									|| categoryItem.getPlugin_description().toLowerCase(Locale.getDefault()).contains(charText)) {
								
								categoryItem.setInFolder(true);
								categoryItem.setFolderCatId(item.getCategoryId());
								this.filteredItems.add(categoryItem);
							}
							
						}
					}
					
				}

			}
			((SearchAppsActivity) context).updateEmptyState(filteredItems);
		}
		// Redraws for both the empty and the non-empty query.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return filteredItems.size();
	}

	@Override
	public CategoryVO getItem(int position) {
		return filteredItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public class CategoryHolder {
		public TextView nameView;
		public ImageView imageView;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		CategoryHolder holder;
		if (view == null) {
			holder = new CategoryHolder();
			view = this.inflater.inflate(R.layout.category_list_item, null);
			holder.nameView = (TextView) view.findViewById(R.id.category_name);
			holder.imageView = (ImageView) view.findViewById(R.id.category_image);
			view.setTag(holder);
		} else {
			holder = (CategoryHolder) view.getTag();
		}
		
		// Reads from the filtered list, so positions refer to current search results, not to
		// allItems.
		final CategoryVO category = filteredItems.get(position);
		
		holder.imageView.setAdjustViewBounds(true);
		holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		holder.nameView.setTypeface(typeface);
		holder.nameView.setText(Utils.decodeUnicodeEscapes(category.getName()));

		// Rows with an image URL get a disk-cached load with a placeholder. Rows without one still
		// go through the loader, with no placeholder, so a recycled row does not keep the previous
		// row's picture.
		if(!category.getImageUrl().isEmpty()){
			DrawableTypeRequest<String> request = ImageLoader.with(context).load(category.getImageUrl());
			request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
			request.placeholder(R.drawable.categoryimage);
			request.into(holder.imageView);
		}else{
			if (category.getImageUrl().isEmpty()) {
				ImageLoader.with(context).load(category.getImageUrl()).into(holder.imageView);
			} else {
				DrawableTypeRequest<String> request = ImageLoader.with(context).load(category.getImageUrl());
				request.placeholder(R.drawable.categoryimage);
				request.into(holder.imageView);
			}
		}

		// The listener captures this row's item, so a tap opens what the row shows even after the
		// view is recycled.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCategory(category);
			}
		});

		return view;
	}

	/**
	 * Action buttons are routed by description: webview and localview open ActionButtonWebview,
	 * folderview opens CategoryDialogThemeActivity, and nativeview opens NativeAppConnect. A
	 * description matching none of these starts nothing. Items of type "category" open
	 * ListActivity. Any other type does nothing.
	 */
	public final void openCategory(CategoryVO category) {
		if (category.getType().equals("action_button")){
			Intent webActionBtnIntent = new Intent(context, ActionButtonWebview.class);

			webActionBtnIntent.putExtra("title", Utils.decodeUnicodeEscapes(category.getName()));
			webActionBtnIntent.putExtra("url", category.getDesignation());
			webActionBtnIntent.putExtra("isOpenInBrowser", false);
			Utils.logMessage("d", "Action Button Type:", category.getDescription());

			// Only the known view types are opened
			boolean isKnownViewType = false;
			// Inside a folder, catId carries the folder's id and folderCategoryId the button's own
			// id; outside a folder only catId is set, to the button's id.
			if(category.getDescription().equalsIgnoreCase("webview")){
				if(category.isInFolder()){
					webActionBtnIntent.putExtra("catId", category.getFolderCatId());
					webActionBtnIntent.putExtra("folderCategoryId", category.getCategoryId());
				}else{
					webActionBtnIntent.putExtra("catId", category.getCategoryId());
				}
				isKnownViewType = true;
			}else if(category.getDescription().equalsIgnoreCase("localview")){
				webActionBtnIntent.putExtra("isLocalView", true);
				if(category.isInFolder()){
					webActionBtnIntent.putExtra("catId", category.getFolderCatId());
					webActionBtnIntent.putExtra("folderCategoryId", category.getCategoryId());
				}else{
					webActionBtnIntent.putExtra("catId", category.getCategoryId());
				}
				isKnownViewType = true;
			}else if(category.getDescription().equalsIgnoreCase("folderview")){
				isKnownViewType = true;
				// The intent is replaced here, so the title, url and isOpenInBrowser extras set
				// above are not carried to the folder dialog.
				webActionBtnIntent = new Intent(context, CategoryDialogThemeActivity.class);
				webActionBtnIntent.putExtra("catname",  Utils.decodeUnicodeEscapes(category.getName()));
				webActionBtnIntent.putExtra("catid", category.getCategoryId());
			}else if(category.getDescription().equalsIgnoreCase("nativeview")){
				isKnownViewType = true;
				// Also replaces the intent; the designation is passed as the scheme URL instead of
				// as a web URL.
				webActionBtnIntent = new Intent(context, NativeAppConnect.class);
				webActionBtnIntent.putExtra("catId", category.getCategoryId());
				webActionBtnIntent.putExtra("schemeUrl", category.getDesignation());
				webActionBtnIntent.putExtra("dronaToNative", true);
			}
			
			// Added after the branches so it reaches whichever intent was chosen, including the
			// replaced ones.
			webActionBtnIntent.putExtra("actionbuttonscreentype", 2);
			// The flag keeps unknown descriptions from launching a bare webview intent or logging
			// an access.
			if (isKnownViewType) {
				Utils.startActivityAndMaybeFinish(context, webActionBtnIntent, false);
				// For action buttons the category id goes in the last argument with "0" before it;
				// the category branch below swaps these two.
				Utils.startContentDownloadTask(context, "categoryAccessed", "", "GetCategoryContent.aspx",9078 , "0",category.getCategoryId());
			}
		} else if (category.getType().equals("category")) {
			// Stores the selected category's name in the session before the list screen opens.
			AppSession.getInstance().selectCategory(category.getName());
			Intent categoryIntent = new Intent(context, ListActivity.class);
			categoryIntent.putExtra("categoryname", Utils.decodeUnicodeEscapes(category.getName()));
			categoryIntent.putExtra("categoryid", category.getCategoryId());
			categoryIntent.putExtra("categorydesc", Utils.decodeUnicodeEscapes(category.getDescription()));
			Utils.startActivityAndMaybeFinish(context, categoryIntent, false);
			Utils.startContentDownloadTask(context, "categoryAccessed", "", "GetCategoryContent.aspx",9078 , category.getCategoryId(),"0");
		}
	}
}
