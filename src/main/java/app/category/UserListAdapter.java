/*
 * Shows a list of users with name, circular avatar and a selection mark, and tracks which users
 * are selected. toggleSelection keeps three records in step: the row's own selected flag, a map
 * from position to user id, and a list of selected ids. getView draws the highlight from the row
 * flag alone. Neither toggleSelection nor clearSelection triggers a redraw.
 */
package app.category;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.vo.UserListRow;
import com.cysaro.ijp.R;

import app.image.ImageLoader;
import app.prefs.PrefsHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.magicwerk.brownies.collections.GapList;

public class UserListAdapter extends ArrayAdapter<UserListRow> {

	public Context context;
	/**
	 * The same list given to ArrayAdapter, so clearing it in clearSelection also empties what the
	 * base class holds.
	 */
	public List<UserListRow> rows;
	/**
	 * Ids in the order they were selected. Deselecting removes the first equal id.
	 */
	public GapList<String> selectedIds;
	/**
	 * Position to user id, or "" when that position is not selected.
	 */
	public Map<Integer, String> selectedIdMap;
	public Typeface typeface;
	public int layoutResourceId;

	public UserListAdapter(Context context, List<UserListRow> listRows,
			int layoutResId, int textViewResId) {
		super(context, layoutResId, listRows);
		this.rows = listRows;

		this.context = context;
		this.layoutResourceId = layoutResId;
		new PrefsHelper(this.context);

		selectedIdMap = new HashMap<Integer, String>();
		selectedIds = new GapList<String>();

		// Every starting position begins unselected with "".
		for (int i = 0; i < rows.size(); i++) {
			selectedIdMap.put(i, "");
		}

		typeface = Typeface.createFromAsset(context.getAssets(), "Montserrat_SemiBold.ttf");
	}


	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public UserListRow getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class UserHolder {
		public TextView usernameView;
		public ImageView avatarView;
		public RelativeLayout checkLayout;
		public View divider;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserHolder holder;
		String pic = "";

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(layoutResourceId, parent, false);

			holder = new UserHolder();
			holder.usernameView = (TextView) convertView.findViewById(R.id.auli_username_tv);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.auli_profile_thumb_iv);
			holder.checkLayout = (RelativeLayout) convertView.findViewById(R.id.auli_select_unselect_lay);
			RelativeLayout containerLayout = (RelativeLayout) convertView.findViewById(R.id.containerLayout);

			holder.divider = convertView.findViewById(R.id.view_divider);
			convertView.setTag(holder);
		} else {
			holder = (UserHolder) convertView.getTag();
		}

		try {
			// A row is highlighted only when it is selected and has a user id. A
			// NullPointerException from the row's data is logged instead of breaking the list.
			if (rows.get(position).getIsSelected() && rows.get(position).getUserId() != null) {
				convertView.setBackgroundColor(convertView.getResources().getColor(R.color.list_selected_bg));
				holder.checkLayout.setVisibility(View.VISIBLE);
			} else {
				holder.checkLayout.setVisibility(View.GONE);
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
		} catch (NullPointerException ex) {
			Utils.logException(ex, "", "");
		}

		holder.usernameView.setText(rows.get(position).getUserName());
		holder.usernameView.setTypeface(typeface);
		// A first load with a square placeholder, shown until the bitmap request below replaces
		// it.
		DrawableTypeRequest<String> request = ImageLoader.with(context).load(rows.get(position).getProfilePicUrl());
		request.placeholder(R.drawable.default_profile);
		request.into(holder.avatarView);

		if (!TextUtils.isEmpty(rows.get(position).getProfilePicUrl())) {
			pic = rows.get(position).getProfilePicUrl();
		} else {
			pic = "";
		}


		// Loads the picture again as a bitmap and shows it as a circle
		final ImageView avatar = holder.avatarView;
		// Loads the same URL again as a bitmap and wraps it in a circular drawable. An empty URL
		// falls through to the round error image.
		BitmapTypeRequest<String> customRequest  = ImageLoader.with(context).load(pic).asBitmap();
		customRequest.dontAnimate();
		customRequest.error(R.drawable.default_profile_round);
		customRequest.into(new BitmapImageViewTarget(avatar) {
				@Override
				public void setResource(Bitmap bitmap) {
					RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
					roundDrawable.setCircular(true);
					avatar.setImageDrawable(roundDrawable);

				}
			});

		// The last row has no divider beneath it.
		if (position == rows.size() - 1) {
			holder.divider.setVisibility(View.GONE);
		} else {
			holder.divider.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Flips the row's flag and updates the map and the id list to match. Selecting the same row
	 * twice in a row therefore adds its id and then removes it.
	 */
	public void toggleSelection(int position) {

		if (!rows.get(position).getIsSelected()) {
			rows.get(position).setIsSelected(true);
			selectedIdMap.put(position, rows.get(position).getUserId());
			selectedIds.add(rows.get(position).getUserId());
		} else {
			rows.get(position).setIsSelected(false);
			selectedIdMap.put(position, "");
			selectedIds.remove(rows.get(position).getUserId());
		}
	}

	/**
	 * Empties the list for a new first page (a search, or the list without one): the rows and
	 * every selection go. Like toggleSelection, it does not call notifyDataSetChanged.
	 */
	public void clearSelection() {
		rows.clear();
		selectedIdMap.clear();
		selectedIds.clear();
	}
}
