/*
 * Splits a category list into GridFragment pages for a view pager. The constructor stores its
 * inputs and calls calculateLayout, which fits rows and columns to the screen and derives the
 * items per page and the page count. getItem then gives each page its start index, its item count
 * and the whole list through a bundle. FragmentStatePagerAdapter creates pages on demand from
 * getItem and may discard pages that are off screen.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.ijp.R;

import java.util.ArrayList;

public class TopicPagerAdapter extends FragmentStatePagerAdapter {
	public ArrayList<CategoryVO> topics;
	public Resources resources;

	public Context context;
	public float density;
	public String listType = "";
	public int topBarHeight;
	/**
	 * Both start at 0 and are set by calculateLayout, which the constructor calls.
	 */
	public int itemsPerPage=0;
	public boolean fromFavorites;
	public int screenWidth;
	public int screenHeight;
	public int pageCount = 0;
	public ArrayList<Integer> gridSizes;

	/**
	 * Pager that splits the topic list into pages of grid fragments.
	 * 
	 * @param activity
	 *            Activity in which the pages are displayed.
	 */

	public TopicPagerAdapter(Context activity, FragmentManager fm,
			ArrayList<CategoryVO> topics, Resources resources, String listType,
			ArrayList<Bitmap> topicBitmap, boolean fromFavorites, int topBarHeight) {
		super(fm);
		this.topics = topics;

		this.resources = resources;
		this.context = activity;
		this.listType = listType;
		this.fromFavorites = fromFavorites;
		this.topBarHeight = topBarHeight;
		
		calculateLayout();
	}

	@Override
	public Fragment getItem(int currPage) {

		   Bundle bundle = new Bundle();
		   
		   // Pages start at fixed multiples of the page size: page 2 with 12 items per page starts
		   // at 24.
		   bundle.putInt("firstImage", currPage * itemsPerPage);
		   
		   int tmpItemsPerPage = itemsPerPage;
		   
		   if (currPage == (pageCount - 1) && topics != null) {
			   
			   /*
				 This is the last page.
				 If it holds fewer Topics than a full page,
				 use the remainder as the item count.
				 */
			   int topicSizeMod = topics.size() % itemsPerPage;
			   // For 30 topics at 12 per page, the last page (index 2) gets 30 % 12 = 6 items.
			   // With 24 topics the remainder is 0, so the full 12 is kept.
			   if (topicSizeMod > 0) {
				   tmpItemsPerPage = topicSizeMod;
			   }
		   }
		   
		   bundle.putInt("imageCount", tmpItemsPerPage);
		   bundle.putString("catListType", listType);
		   bundle.putBoolean("fromFavoriteApps", fromFavorites);
		   // Every page receives the full list; its position within the list comes from
		   // firstImage.
		   bundle.putSerializable("topicList", topics);
		   bundle.putInt("topBarHeight", topBarHeight);
		   
		   Fragment fragment = new GridFragment();
		   fragment.setArguments(bundle);
		   
		   
	       return fragment;
	}


	@Override
	public int getCount() {
		return this.pageCount;
	}
	/**
	 * With a null list it falls back to one page holding one item. Otherwise it casts context to
	 * Activity to read the display size, so the constructor must receive an Activity. GridFragment
	 * repeats the same sizing, and both must arrive at the same items per page for its page
	 * alignment to match.
	 */
	public void calculateLayout() {

		int topicCount;
		int numRows, numCols, imageWidth, imageHeight;

		if (topics == null) {
			itemsPerPage = 1;
			pageCount = 1;
			
		} else {
			topicCount = topics.size();

			screenWidth = ((android.app.Activity) this.context)
					.getWindowManager().getDefaultDisplay().getWidth();

			screenHeight = ((android.app.Activity) this.context)
					.getWindowManager().getDefaultDisplay().getHeight()
					- topBarHeight;

			density = context.getResources().getDisplayMetrics().density;

			if (Utils.getDensityBucket(context).equals("xhdpi")
					|| listType.equalsIgnoreCase("tile"))

				numRows = resources.getInteger(R.integer.num_rows_for_large_device);
			else
				numRows = resources.getInteger(R.integer.num_rows_for_medium_device);

			if (listType.equalsIgnoreCase("tile"))
				numCols = resources.getInteger(R.integer.num_cols_for_tile);
			else
				numCols = resources.getInteger(R.integer.num_cols_for_grid);

			if (context.getResources().getBoolean(R.bool.isTablet)) {
				imageWidth = (int) (density * 180);
				imageHeight = (int) (density * 180);
			} else {
				imageWidth = (int) (density * 120);
				imageHeight = (int) (density * 120);
			}

			gridSizes = Utils.getGridSize(screenWidth, screenHeight,
					imageWidth, imageHeight);
			numRows = gridSizes.get(0);
			numCols = gridSizes.get(1);

			int itemsPerPage = numRows * numCols;

			// The page count is a rounded-up division: 30 topics at 12 per page give 2 full pages
			// plus a partial one, so 3. An empty list gives 0 pages.
			int leftoverTopics = topicCount % itemsPerPage;
			int pageCount = topicCount / itemsPerPage;
			if (leftoverTopics != 0) {
				pageCount++;
			}
			
			// The locals shadow the fields, so the fields change only here, after every value has
			// been computed.
			this.itemsPerPage = itemsPerPage;
			this.pageCount = pageCount;
		}
	}
}
