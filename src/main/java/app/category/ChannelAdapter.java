/*
 * Lists channels described by a JSON array in a RecyclerView and starts their login flow on tap.
 * The constructor parses every entry once into two parallel lists, titles and logo URLs, which
 * onBindViewHolder reads by position. A tap maps the same position back into the JSON array and
 * hands that entry to DronaLoginActivity, together with the user name and password given to the
 * constructor.
 */
package app.category;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.DronaLoginActivity;
import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.ijp.R;

import app.notification.ActivityHelper;
import app.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelHolder> {
    /**
     * Parallel to logoUrls: index i of both lists comes from entry i of items.
     */
    public List<String> titles = new ArrayList<String>();
    public List<String> logoUrls = new ArrayList<String>();
    public JSONArray items;
    public Typeface typeface;
    public ImageLoader imageLoader;
    public Context context;
    /**
     * Kept only to pass on to DronaLoginActivity.openAuthActivity when a channel is tapped.
     */
    public String userName;
    public String password;

    public ChannelAdapter(Context context,JSONArray jsonArray, String userName,String password) {
        this.context = context;
        this.items = jsonArray;
        this.userName = userName;
        this.password = password;
        imageLoader = new ImageLoader(context);
        typeface = Typeface.createFromAsset(context.getAssets(), "Montserrat_Regular.ttf");
        // Parsing here means both lists are complete before the first bind.
        loadItems();
    }

    @Override
    public ChannelHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view  = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.channel_list_single_item,viewGroup,false);
        ChannelHolder channelHolder = new ChannelHolder(view);
        return channelHolder;
    }

    @Override
    public void onBindViewHolder(ChannelHolder channelHolder, final int i) {
        channelHolder.titleView.setTypeface(typeface);
        channelHolder.titleView.setText(titles.get(i));
        // The logo is requested at 64 dp square in pixels, for example 192 px at density 3.
        int imageSize = (int) (64 * context.getResources().getDisplayMetrics().density);
        imageLoader.load(channelHolder.thumbLayout, Utils.getFileNameFromUrl(logoUrls.get(i)), logoUrls.get(i), 0, imageSize,imageSize,292,true,R.drawable.appicon,true);

        channelHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured at bind time indexes items directly, which matches only
                // while the lists and the array stay in the same order.
                handleItemClick(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    /**
     * A missing app_name becomes "". The logo prefers the xxhdpi URL and falls back to xhdpi,
     * which optString turns into "" when absent. A JSONException stops the loop, leaving the lists
     * shorter than items; getItemCount then shows only the entries parsed so far.
     */
    public final void loadItems() {
        try {
            for (int i = 0; i < items.length(); i++) {
                String app_name = "";
                if (items.getJSONObject(i).has("app_name")) {
                    app_name = items.getJSONObject(i).optString("app_name");
                }
                titles.add(app_name);

                String url = "";
                JSONObject appObj = items.getJSONObject(i);
                if (appObj.has("app_logo")) {
                    JSONObject thumbObject = appObj.optJSONObject("app_logo");
                    if (thumbObject != null) {
                        if (thumbObject.has("xxhdpi")) {
                            url = thumbObject.optString("xxhdpi");
                        } else {
                            url = thumbObject.optString("xhdpi");
                        }
                    }
                }

                logoUrls.add(url);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * ActivityHelper.refresh runs on every tap, but only entries with an auth_type open the login
     * activity; others do nothing further.
     */
    public final void handleItemClick(int position) {

        try {
            JSONObject jsonObject = items.getJSONObject(position);
            ActivityHelper.refresh();
            if (jsonObject.has("auth_type")){
                DronaLoginActivity.openAuthActivity(jsonObject,context,userName,password);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public class ChannelHolder extends RecyclerView.ViewHolder {
        public ImageThumbLayout thumbLayout;
        public TextView titleView;
        public ChannelHolder(View itemView) {
            super(itemView);

            thumbLayout = itemView.findViewById(R.id.ic_icon);
            titleView = itemView.findViewById(R.id.tv_title);
            thumbLayout.setAdjustViewBounds(true);
            thumbLayout.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }
}
