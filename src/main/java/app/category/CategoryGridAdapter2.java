/*
 * Turns a slice of a category list into grid or tile cells for an Android adapter view, and routes
 * taps on a cell to the screen its category calls for. The constructor works out fixed cell and
 * thumbnail sizes from the screen height, row count, density bucket and view style. getCount,
 * getItem and getItemId expose the window that starts at offset, and getView uses those sizes
 * while binding name, image, badges and dividers. A tap clears the category's new flags, opens an
 * activity chosen by type and description, and starts a content download. If flags changed it
 * writes the category back through AppDatabase, then markAllSeen clears new flags across the
 * shared categories list.
 */
package app.category;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.cache.ImageCache;
import app.data.AppDatabase;
import app.image.ImageLoader;
import app.notification.AppSession;
import com.bumptech.glide.DrawableTypeRequest;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.activities.CategoryDialogThemeActivity;
import com.cysaro.dronalite.activities.ListActivity;
import com.cysaro.dronalite.activities.NativeAppConnect;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.ijp.R;

import java.util.ArrayList;

public class CategoryGridAdapter2 extends BaseAdapter implements android.view.View.OnClickListener
{
	public ArrayList<CategoryVO> categories;
	public Context context;
	/**
	 * offset is the index in categories of the first cell and itemCount is the page size;
	 * totalCount is read once here, so later changes to the list's size are not seen by getCount.
	 */
	public int offset = 0, itemCount = -1, totalCount = 0;
	public Activity activity;
	public int columnCount;
	public int tileWidth = 0;
	public float density = 0;
	public int tileHeight = 0;
	public int rows;
	public int columns;
	public String viewStyle = "";
	public Typeface lightTypeface;
	public Typeface regularTypeface;
	/**
	 * Pixel height given to every cell's container, filled in by the constructor from the screen
	 * height left over for the rows.
	 */
	public int itemHeight;
	
	public CategoryGridAdapter2(Activity activity, ArrayList<CategoryVO> data, int offset, int itemCount, int noOfColumns, String viewStyle, int totalRows, int totalColumns, int titleBarHeight) {
		this.categories = data;
		this.context = activity;
		this.activity = activity;
		this.offset = offset;
		this.itemCount = itemCount;
		totalCount = (data != null) ? data.size() : 0;
		this.rows = totalRows;
		this.columns = totalColumns;
		
		activity.getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
		
		// Example: a screen 1920 px high, a 150 px title bar and 30 dp taken as 90 px leave 1680
		// px; with 4 rows each cell gets 420 px.
		int leftHeight = screenHeight - titleBarHeight  -  Utils.dpToPx(context, 30);
		
		// Integer division drops the remainder, and a rows value of zero throws
		// ArithmeticException.
		itemHeight = leftHeight/this.rows;

		// Both typefaces are loaded once per adapter so getView can reuse them instead of reading
		// assets on every bind.
		lightTypeface = Typeface.createFromAsset(context.getAssets(),"Montserrat_Light.ttf");
		regularTypeface = Typeface.createFromAsset(context.getAssets(),"Montserrat_Regular.ttf");
		density = context.getResources().getDisplayMetrics().density;
		
		this.viewStyle = viewStyle;
		
		// The tile style sets sizes for the mdpi and hdpi buckets; every other bucket uses the xhdpi
		// size.
		if(this.viewStyle.equalsIgnoreCase("tile")){

			// Sizes are dp multiplied by density: at density 3.0 a 190 by 103 tile becomes 570 by
			// 309 px.
			if(!Utils.getDensityBucket(context).equals("mdpi") && !Utils.getDensityBucket(context).equals("hdpi")){
				tileWidth = (int)(190 * density);
				tileHeight = (int)(103 * density);
			}

			if(Utils.getDensityBucket(context).equals("mdpi")){
				tileWidth = (int)(160 * density);
				tileHeight = (int)(82 * density);
			}

			if(Utils.getDensityBucket(context).equals("hdpi")){
				tileWidth = (int)(160 * density);
				tileHeight = (int)(82 * density);
			}
			
			// columnCount comes from a resource for tiles and from totalColumns otherwise;
			// getView's divider logic depends on it.
			columnCount = context.getResources().getInteger(R.integer.num_cols_for_tile);
		}else{
			
			// The isTablet resource picks a 96 dp square thumbnail over the 64 dp phone size.
			if(context.getResources().getBoolean(R.bool.isTablet)){
				tileWidth = (int)(96 * density);
				tileHeight = (int)(96 * density);
				columnCount = this.columns;
			}else{
				tileWidth = (int)(64 * density);
				tileHeight = (int)(64 * density);
				columnCount = this.columns;
			}			
		}

		if(!Utils.getDensityBucket(context).equals("xhdpi") && !this.viewStyle.equalsIgnoreCase("tile")){
		}

		new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);

	}

	@Override
	public CategoryVO getItem(int position) {
		// Positions are relative to the window, so offset is added; unlike getView, no clamping is
		// done here.
		return categories.get(offset + position);
	}

	@Override
	public int getCount() {
		// Example: totalCount 10, offset 8, itemCount 6 gives 14 >= 10, so only 2 cells; with
		// offset 0 the full 6 are shown.
		return (offset + itemCount >= totalCount) ?  totalCount - offset : itemCount;
	}

	@Override
	public long getItemId(int position) {
		// The id is the absolute index into categories, not the window position.
		return offset + position;
	}

	/**
	 * Caches the child views of a cell; it is stored as the cell's tag so recycled cells skip the
	 * lookups.
	 */
	public class ViewHolder{
		public ImageView thumbnail;
		public ImageView horizontalDivider;
		public ImageView verticalDivider;
		public TextView nameText;
		public RelativeLayout newSection;
		public ImageView newContentIcon;
		public RelativeLayout itemContainer;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
		// catPos is clamped into 0..size-1; for an empty list size-1 is -1 and it ends at 0, and
		// the later get is guarded by the size check.
		int catPos = offset+position;
		final int size = categories.size();
		if(catPos >= size)catPos=size-1;
		if(catPos < 0)catPos = 0;
		
		CategoryVO category = null;
		
		// Sizes, typeface and tablet text size are set only when a cell is first inflated;
		// recycled cells keep them.
		if (convertView == null) {
			int layout = -1;
			if(viewStyle.equalsIgnoreCase("tile")){
				layout = R.layout.tileimagelayout;
			}else{
				layout = R.layout.gridimagelayout;
			}
			convertView = ((Activity) context).getLayoutInflater().inflate(layout, null);
			viewHolder = new ViewHolder();

			viewHolder.thumbnail = (ImageView)convertView.findViewById(R.id.gridimage);
			viewHolder.horizontalDivider = (ImageView)convertView.findViewById(R.id.imgHorDivider);
			viewHolder.verticalDivider = (ImageView)convertView.findViewById(R.id.imgVerDivider);
			viewHolder.nameText = (TextView)convertView.findViewById(R.id.catname);
			RelativeLayout rl = (RelativeLayout)convertView.findViewById(R.id.imagelayout);
			viewHolder.newSection = (RelativeLayout)convertView.findViewById(R.id.newCategorySection);
			viewHolder.newContentIcon = (ImageView)convertView.findViewById(R.id.imgNewContent);
			viewHolder.itemContainer =  (RelativeLayout)convertView.findViewById(R.id.gridItemContainer);
			
			viewHolder.itemContainer.getLayoutParams().height = itemHeight;
			
			viewHolder.thumbnail.getLayoutParams().width = tileWidth;
			viewHolder.thumbnail.getLayoutParams().height = tileHeight;
			
			viewHolder.nameText.setTypeface(lightTypeface);
			if(context.getResources().getBoolean(R.bool.isTablet)){
				viewHolder.nameText.setTextSize(20);
			}

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		if(viewHolder != null){
			
			// An empty list binds a blank CategoryVO so the rest of the binding still runs.
			if(categories.size() > 0)
				category = categories.get(catPos);
			else
				category = new CategoryVO();
			
			viewHolder.thumbnail.setAdjustViewBounds(true);
			viewHolder.thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			viewHolder.nameText.setText(Utils.decodeUnicodeEscapes(category.getName()));
			
			// When seamless data is allowed the image always loads with a placeholder; otherwise
			// the placeholder is used only for a null or empty URL, and any exception is swallowed
			// so the cell still shows.
			if(Utils.isSeamlessDataAllowed(context)){
				new ImageCache(context);
				DrawableTypeRequest<String> ir = ImageLoader.with(context).load(category.getImageUrl());
				ir.placeholder(R.drawable.categoryimage);
				ir.into(viewHolder.thumbnail);
			}else{
				try{
					String imageUrl = category.getImageUrl();
					if(imageUrl==null || imageUrl.isEmpty()){
						DrawableTypeRequest<String> ir = ImageLoader.with(context).load(category.getImageUrl());
						ir.placeholder(R.drawable.categoryimage);
						ir.into(viewHolder.thumbnail);
					}else{
						ImageLoader.with(context).load(imageUrl).into(viewHolder.thumbnail);
					}
				}catch(Exception e){
				}
			}
			
			if(category != null){
				if(!category.isSeen() && category.isNewCategory()){
					viewHolder.newSection.setVisibility(View.VISIBLE);
				}else{
					viewHolder.newSection.setVisibility(View.GONE);
				}

				if(!category.isSeen() && category.isNewCatContent()){
					viewHolder.newContentIcon.setVisibility(View.VISIBLE);
				}else{
					viewHolder.newContentIcon.setVisibility(View.GONE);
				}
			}
			
			// Example with 3 columns: 7 cells give test 6, 6/3 is 2, divPos 6, so only cell 6
			// loses its bottom divider; 5 cells give divPos 3, hiding it on cells 3 and 4; 2 cells
			// give divPos 0, hiding it on all. Cells 2, 5, and so on lose the right divider as the
			// last in their row.
			if(viewStyle.equalsIgnoreCase("grid")){
				
				boolean showBottomHorizontalDivider = true;
				boolean showRightVerticalDivider = true;
				
				int itemPosition = position;
				int test = getCount()-1;
				// items at or after this position are in the last row and get no bottom divider
				int divPos = columnCount;
				
				if(test/columnCount > 1){
					divPos = (columnCount * (test / columnCount));
				}else if(test/columnCount == 0 && getCount() <= columnCount){
					divPos = (columnCount * (test / columnCount));
				}else if(test/columnCount <=1 && getCount() > columnCount){
					divPos = (columnCount * 1);
				}
				
				if(divPos <= itemPosition) showBottomHorizontalDivider = false;
						
				if((itemPosition+1)%columnCount == 0) showRightVerticalDivider = false;
				
				if(showBottomHorizontalDivider){
					viewHolder.horizontalDivider.setVisibility(View.VISIBLE);
				}else{
					viewHolder.horizontalDivider.setVisibility(View.GONE);
				}
				
				if(showRightVerticalDivider){
					viewHolder.verticalDivider.setVisibility(View.VISIBLE);
				}else{
					viewHolder.verticalDivider.setVisibility(View.GONE);
				}
				
				// The typeface is set on every bind because a recycled cell may have been bound in
				// the other style.
				viewHolder.nameText.setTypeface(lightTypeface);
				
			}else{

				viewHolder.nameText.setTypeface(regularTypeface);
				
			}
		
		}
		
		// The tag is set on every bind, including for newly inflated cells, so the getTag branch
		// above finds a ViewHolder.
		convertView.setTag(viewHolder);

		final CategoryVO category2 = category;
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Looks up the category by id in the session's full list; if none matches,
				// enableCat stays null and is passed on as is.
				final ArrayList<CategoryVO> allcategories2 = AppSession.getInstance().getAllCategories();
				CategoryVO enableCat = null;
				
				for (int i = 0; i < allcategories2.size(); i++) {
					if(allcategories2.get(i).getCategoryId().equals(category2.getCategoryId())){
						enableCat = allcategories2.get(i);
						break;
					}
				}
				Utils.openHomePackageActivity(enableCat, context);
				return true;
			}
		});
		
		//SETTING ON CLICK LISTENER FOR ITEM
		final CategoryVO boundCategory = category;
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Both home pending flags are cleared on every tap, before the category is
				// checked.
				AppSession.getInstance().setHomeRefreshPending(false);
				AppSession.getInstance().setHomeReloadPending(false);
				
				if(boundCategory != null){
					boolean shouldSaveScreen = false;

					// Flags are cleared on the shared in-memory object; shouldSaveScreen makes the
					// change get persisted after navigation.
					if(boundCategory.isNewCategory() || boundCategory.isNewCatContent()){
						shouldSaveScreen = true;
						boundCategory.setNewCategory(false);
						boundCategory.setNewCatContent(false);
						boundCategory.setSeen(true);
					}

					// For action buttons the description chooses the target activity; an unknown
					// description shows a toast and starts neither navigation nor download.
					if(boundCategory.getType().equals("action_button")){

						boolean error = false;
						Intent intent = new Intent(context, ActionButtonWebview.class);
						intent.putExtra("title", Utils.decodeUnicodeEscapes(boundCategory.getName()));
						intent.putExtra("url", boundCategory.getDesignation());
						intent.putExtra("isOpenInBrowser", false);

						Utils.logMessage("d", "Action Button Type:", boundCategory.getDescription());

						if(boundCategory.getDescription().equalsIgnoreCase("webview")){
							intent.putExtra("catId", boundCategory.getCategoryId());
						}else if(boundCategory.getDescription().equalsIgnoreCase("localview")){
							intent.putExtra("isLocalView", true);
							intent.putExtra("catId", boundCategory.getCategoryId());
						}else if(boundCategory.getDescription().equalsIgnoreCase("folderview")){
							intent = new Intent(context, CategoryDialogThemeActivity.class);
							intent.putExtra("catname", Utils.decodeUnicodeEscapes(boundCategory.getName()));
							intent.putExtra("catid", boundCategory.getCategoryId());
						}else if(boundCategory.getDescription().equalsIgnoreCase("nativeview")){
							intent = new Intent(context, NativeAppConnect.class);
							intent.putExtra("catId", boundCategory.getCategoryId());
							intent.putExtra("schemeUrl", boundCategory.getDesignation());
							intent.putExtra("dronaToNative", true);
						}else{
							error = true;
						}

						if(!error){
							// This extra is added to every action button intent, whichever
							// activity it targets.
							intent.putExtra("actionbuttonscreentype", 2);
							activity.startActivity(intent);
							activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

							// The category id goes in the last argument here, while the plain
							// category branch puts it in the one before.
							Utils.startContentDownloadTask(context, "categoryAccessed", "",
									"GetCategoryContent.aspx",
									9078, "0", boundCategory.getCategoryId());
						}else{
							Toast.makeText(context, context.getResources().getString(R.string.unknown_type_on_homescreen), Toast.LENGTH_SHORT).show();
						}
					}else if(boundCategory.getType().equals("category")){

						// Plain categories open ListActivity; types other than these two open
						// nothing but still reach the save and markAllSeen steps.
						AppSession.getInstance().selectCategory(boundCategory.getName());
						Intent intent = new Intent(context, ListActivity.class);
						intent.putExtra("categoryname", Utils.decodeUnicodeEscapes(boundCategory.getName()));
						intent.putExtra("categoryid", boundCategory.getCategoryId());
						intent.putExtra("categorydesc", Utils.decodeUnicodeEscapes(boundCategory.getDescription()));
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

						Utils.startContentDownloadTask(context, "categoryAccessed", "",
								"GetCategoryContent.aspx",
								9078, boundCategory.getCategoryId(), "0");
					}

					if(shouldSaveScreen){
						// The entry at the same index is replaced, the list is set on the
						// session's MetaVO and that object is saved; if the category is not found
						// nothing is saved.
						ArrayList<CategoryVO> arrCat = AppDatabase.getInstance().getMetaVO().getCategoryarray();
						int index = Utils.indexOfCategory(arrCat, boundCategory);
						if(index != -1){
							arrCat.remove(index);
							arrCat.add(index, boundCategory);
							AppSession.getInstance().getMetaVO().setCategoryarray(arrCat);
							AppDatabase.getInstance().saveMetaVO(AppSession.getInstance().getMetaVO());
							notifyDataSetChanged();
						}
					}

					// Runs after every tap on a non-null category, whether or not its flags
					// changed.
					markAllSeen();
				}
			}
		});

		return convertView;
	}

	/**
	 * Clears flags only on categories marked as new; ones with only new content keep their flag.
	 * Any exception is swallowed, and notifyDataSetChanged makes the grid rebind the badges.
	 */
	public final void markAllSeen() {
		try{
		for(int i=0; i < categories.size(); i++){
			if(categories.get(i).isNewCategory()){
				categories.get(i).setNewCategory(false);
				categories.get(i).setSeen(true);
				categories.get(i).setNewCatContent(false);
			}
		}
		notifyDataSetChanged();
		}catch(Exception e){
		}
	}
	
	/**
	 * The adapter's own click handler does nothing; each cell gets its own listeners in getView.
	 */
	@Override
	public void onClick(View v) {
	
	}
	
}
