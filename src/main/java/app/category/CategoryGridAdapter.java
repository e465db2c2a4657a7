/*
 * Pages a cloned set of categories into grid or tile cells sized from the screen, and lets a tap
 * toggle each category's favourite flag. The constructor copies the categories, hands the copy to
 * AppSession, and fixes row height, image size and column count once. getCount and getItem then
 * expose only the slice that starts at offset. getView binds a cell's name, image, new-content
 * markers and favourite dimming, sets the grid dividers from the cell's position, and installs a
 * click handler. That handler flips the favourite in both this copy and the session list and then
 * redraws.
 */
package app.category;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.ijp.R;

import app.data.ActivityHelper;
import app.image.ImageLoader;
import app.notification.AppSession;

import java.util.ArrayList;

public class CategoryGridAdapter extends BaseAdapter {
	public Context context;
	public ArrayList<CategoryVO> categories;
	/**
	 * Index in categories of the first item on this page; getItem and getItemId add it to the cell
	 * position.
	 */
	public int offset = 0;
	public int pageSize = -1;
	public int totalCount = 0;
	public Typeface lightTypeface, regularTypeface;

	/**
	 * Holds the holder most recently bound by getView, whether new or recycled.
	 */
	public GridHolder cachedHolder = null;

	public int numCols;
	public int itemWidth = 0;
	public int itemHeight = 0;
	public float density = 0.0f;
	public String layoutMode = "";
	public int rowHeight;
	public int rowCount;
	public int columns;

	/**
	 * categories must be non-null, since its size is read for the copy. visibleRows must be
	 * non-zero, since it divides the free height. rowOffset is taken off the screen height before
	 * rows are sized.
	 */
	public CategoryGridAdapter(Activity context, ArrayList<CategoryVO> categories, int offset, int pageSize, int totalSize, String gridOrListLayout, int visibleRows, int visibleCols, int rowOffset) {

		this.context = context;
		this.offset = offset;
		this.pageSize = pageSize;
		if (categories != null) {
			this.totalCount = categories.size();
		}

		this.rowCount = visibleRows;
		this.columns = visibleCols;

		Display d = context.getWindowManager().getDefaultDisplay();
		int width = d.getWidth();
		int height = d.getHeight();

		// Example: a 1920 px screen with rowOffset 300 and a 90 px margin leaves 1530 px. Split
		// over 3 visible rows, each row is 510 px high.
		int cellsHeight = height - rowOffset - Utils.dpToPx(this.context, 30);
		this.rowHeight = (cellsHeight / this.rowCount);

		ActivityHelper.init(this.context);

		// Each item is cloned, so favourite toggles and seen flags change this adapter's copies,
		// not the caller's objects. An item whose clone fails is logged and left out.
		this.categories = new ArrayList<>(categories.size());
		for (CategoryVO category : categories) {
			try {
				this.categories.add(category.clone());
			} catch (CloneNotSupportedException e) {
				Utils.logException(e, "", "");
			}
		}

		// The session now shares this exact list, so later changes here are visible through
		// AppSession.
		AppSession.getInstance().setCategories(this.categories);

		lightTypeface = Typeface.createFromAsset(this.context.getAssets(), "Montserrat_Light.ttf");
		regularTypeface = Typeface.createFromAsset(this.context.getAssets(), "Montserrat_Regular.ttf");
		density = this.context.getResources().getDisplayMetrics().density;

		this.layoutMode = gridOrListLayout;

		// Tile sizes are set for mdpi and hdpi; every other density uses the xhdpi size.
		if (this.layoutMode.equalsIgnoreCase("tile")) {

			if (!Utils.getDensityBucket(this.context).equals("mdpi") && !Utils.getDensityBucket(this.context).equals("hdpi")) {
				itemWidth = (int) (density * 190);
				itemHeight = (int) (density * 103);
			}

			if (Utils.getDensityBucket(this.context).equals("mdpi")) {
				itemWidth = (int) (density * 160);
				itemHeight = (int) (density * 82);
			}

			if (Utils.getDensityBucket(this.context).equals("hdpi")) {
				itemWidth = (int) (density * 160);
				itemHeight = (int) (density * 82);
			}

			// Tile mode takes its column count from a resource; list and grid mode use
			// visibleCols.
			numCols = this.context.getResources().getInteger(R.integer.num_cols_for_tile);

		} else {
			if (this.context.getResources().getBoolean(R.bool.isTablet)) {
				itemWidth = (int) (density * 96);
				itemHeight = (int) (density * 96);
				numCols = visibleCols;
			} else {
				itemWidth = (int) (density * 64);
				itemHeight = (int) (density * 64);
				numCols = visibleCols;
			}
		}

		if (!Utils.getDensityBucket(this.context).equals("xhdpi")) {
			layoutMode.equalsIgnoreCase("tile");
		}
		new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public int getCount() {
		// Returns a full page unless the page would run past the end. With 10 items and pageSize
		// 4, offset 0 gives 4, while offset 8 gives 10 − 8 = 2.
		return offset + pageSize >= totalCount ? totalCount - offset : pageSize;
	}

	@Override
	public CategoryVO getItem(int i) {
		return categories.get(offset + i);
	}

	@Override
	public long getItemId(int i) {
		return offset + i;
	}

	@Override
	public View getView(final int i, View convertView, ViewGroup viewGroup) {
		int position = i;
		View view = convertView;
		GridHolder holder;
		CategoryVO item = null;
		int size;
		Utils.logMessage("e", "Favorite apps:", "" + this.categories.size());
		size = this.categories.size();

		if (view == null) {
			int resourceId = R.layout.gridimagelayout;
			if (layoutMode.equalsIgnoreCase("tile")) {
				resourceId = R.layout.tileimagelayout;
			}
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			view = inflater.inflate(resourceId, null);
			holder = new GridHolder();
			cachedHolder = holder;

			holder.gridImage = (ImageView) view.findViewById(R.id.gridimage);
			holder.horDivider = (ImageView) view.findViewById(R.id.imgHorDivider);
			holder.verDivider = (ImageView) view.findViewById(R.id.imgVerDivider);
			holder.categoryName = (TextView) view.findViewById(R.id.catname);
			holder.imageLayout = (RelativeLayout) view.findViewById(R.id.imagelayout);
			holder.newCategorySection = (RelativeLayout) view.findViewById(R.id.newCategorySection);
			holder.newContentIcon = (ImageView) view.findViewById(R.id.imgNewContent);
			holder.gridItemContainer = (RelativeLayout) view.findViewById(R.id.gridItemContainer);
			holder.transparentOverlay = (RelativeLayout) view.findViewById(R.id.transparent_overlay);

			// Sizes are set only when a cell is inflated; recycled cells keep them, which holds
			// because these values never change after construction.
			holder.gridItemContainer.getLayoutParams().height = rowHeight;
			holder.transparentOverlay.getLayoutParams().height = rowHeight;
			holder.gridImage.getLayoutParams().width = itemWidth;
			holder.gridImage.getLayoutParams().height = itemHeight;


			holder.categoryName.setTypeface(lightTypeface);
		} else {
			holder = (GridHolder) view.getTag();
			cachedHolder = holder;
		}
		if (holder != null) {
			// Clamps the index to the list's bounds. A position past the end shows the last
			// category instead of throwing.
			int index = offset + i;
			if (index < 0) {
				index = 0;
			}
			if (index >= size) {
				index = size - 1;
			}
			item = categories.get(index);

			holder.gridImage.setAdjustViewBounds(true);
			holder.gridImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

			holder.categoryName.setText(Utils.decodeUnicodeEscapes(item.getName()));

			DrawableTypeRequest<String> request = ImageLoader.with(context).load(item.getImageUrl());
			request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
			request.placeholder(R.drawable.categoryimage);
			request.into(holder.gridImage);

			if (item != null) {
				// Both markers show only while the item is unseen: one for a new category, the
				// other for new content in it.
				if(!item.isSeen() && item.isNewCategory()) {
					holder.newCategorySection.setVisibility(View.VISIBLE);
				}else{
					holder.newCategorySection.setVisibility(View.GONE);
				}

				if(!item.isSeen() && item.isNewCatContent()) {
					holder.newContentIcon.setVisibility(View.VISIBLE);
				}else{
					holder.newContentIcon.setVisibility(View.GONE);
				}

                // A favourite is drawn fully opaque and a non-favourite dimmed to 30%. Any other
                // value leaves the alpha a recycled cell already had.
                if (item.getMyFavorite() == 1) {
                    Utils.logMessage("e", "getting Favoriter:", item.getCategoryId());
                    holder.gridItemContainer.setAlpha(1.0f);
                } else if (item.getMyFavorite() == 0) {
                    holder.gridItemContainer.setAlpha(0.3f);
                }
		    }


		// maxCondition is the first position in the last row. With 7 items in 3 columns it is 6;
		// with 5 items it is 3; with 3 or fewer items it is 0, so no cell gets a bottom divider.
		if (layoutMode.equalsIgnoreCase("grid")) {
			// Items from this position on lie in the last row and get no horizontal divider
			int maxCondition = numCols;

				if ( ((getCount() - 1 ) / numCols) > 1) {
					maxCondition = numCols * ((getCount() - 1 ) / numCols);
				} else if ( ((getCount() - 1 ) / numCols) == 0 && ((getCount()) <= numCols)) {
					maxCondition = 0;
				} else if ( ((getCount() - 1 ) / numCols) <= 1 && ((getCount()) > numCols)) {
					maxCondition = numCols * 1;
				}

			if (maxCondition <= position) {
				holder.horDivider.setVisibility(View.GONE);
			} else {
				holder.horDivider.setVisibility(View.VISIBLE);
			}

			// Hides the right-hand divider on the last column. With 3 columns that is positions 2,
			// 5, 8 and so on.
			if ((position + 1) % numCols == 0) {
				holder.verDivider.setVisibility(View.GONE);
			} else {
				holder.verDivider.setVisibility(View.VISIBLE);
			}

			holder.categoryName.setTypeface(lightTypeface);

			} else {
				holder.categoryName.setTypeface(regularTypeface);
			}

		}

		// Set on every bind, which covers cells inflated above, where the tag was not yet set.
		view.setTag(holder);

        // Toggles the favourite state of the clicked category here and in the session
        final CategoryVO clicked = item;
        // Finds the clicked category by id. It then writes the new flag to the session list at the
        // same index, which relies on that list having the same order. The redraw then updates the
        // dimming.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int i = 0;
                while (i < categories.size()) {
                    CategoryVO category = categories.get(i);
                    if (category.getCategoryId().equals(clicked.getCategoryId())) {
                        if (category.getMyFavorite() == 1) {
                            category.setMyFavorite(0);
                            AppSession.getInstance().getAllCategories().get(i).setMyFavorite(0);
                        } else {
                            category.setMyFavorite(1);
                            AppSession.getInstance().getAllCategories().get(i).setMyFavorite(1);
                        }
                        break;
                    }
                    i++;
                }

                notifyDataSetChanged();

            }
        });
        return view;
	}

	public class GridHolder {
		public ImageView gridImage;
		public ImageView horDivider;
		public ImageView verDivider;
		public TextView categoryName;
		public RelativeLayout imageLayout;
		public RelativeLayout newCategorySection;
		public ImageView newContentIcon;
		public RelativeLayout gridItemContainer;
		public RelativeLayout transparentOverlay;
	}
}
