/*
 * Builds a dialog body for choosing the playback quality of a media item: a radio list of low,
 * standard and high options made from the DataVO URLs, with a title, a message and a close area.
 * The constructor picks a default content URL by media type and stores it in the static
 * contentUrl. Drawing or checking a row overwrites contentUrl with that option's URL, so the
 * choice reaches other code through that class-level field. Closing re-enables playback in the
 * activity and dismisses the dialog. inflateView must run before getRootView or the button getters
 * return views.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.CMSDetailAudioActivity;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.ijp.R;

import java.util.ArrayList;

public class MediaQualityDialog implements View.OnClickListener{
    
	public CMSDetailAudioActivity activity;
	public RelativeLayout container;
	public ListView qualityList;
	public Button categoryButton;
	public Button typeButton;
	public TextView messageView;
	public TextView titleView;
	public RelativeLayout closeSection; 
	public String message = "";
	public Dialog dialog;
	/**
	 * Position of the checked option; starting at 0 preselects the first option in the list.
	 */
	public  int selectedIndex = 0;
	/**
	 * Static, so the value is shared by every instance and stays after the dialog closes.
	 */
	public static String contentUrl;
	public Typeface lightTypeface;
	public Typeface regularTypeface;
	public DataVO data;
	
	// Quality option for low, standard and high
	public class QualityOption {
		public String url = "";
	    public String getUrl() {
	    	return url;
	    }
	    public void setUrl(String pvalue) {
	    	url = pvalue;
	    }
	    public String label = "";
	    public String getLabel() {
	    	return label;
	    }
	    public void setLabel(String pvalue) {
	    	label = pvalue;
	    }
	}// QualityOption class
	
	public class QualityAdapter extends BaseAdapter {
		
    	public  Context              context;
    	public ArrayList<QualityOption> options;
		
		public QualityAdapter(Context pContext) {
			context      = pContext;
			LayoutInflater.from(context);
			// Options are built once per adapter, so later changes to data are not seen by an
			// existing adapter.
			options      = MediaQualityDialog.this.buildQualityOptions();
		} // Constructor
		
		public int getCount() {return options.size();}
		/**
		 * Rows read options directly, so callers get nothing from getItem.
		 */
		public Object getItem(int position) {return null;}
		public long  getItemId(int position) {return position;}
		
		// Function that renders the individual items of the list
		public View getView(final int position, View convertView, ViewGroup parent) {		
		   // Rows are separate RadioButtons outside any RadioGroup; exclusivity comes from
		   // selectedIndex plus a full redraw.
		   RadioButton uncl      = new RadioButton(context);
		   uncl.setTextColor(Color.BLACK);
		   uncl.setTypeface(lightTypeface);	
		   uncl.setText(options.get(position).getLabel());
		   uncl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			     if (isChecked) {
			    	 // Only a change of position triggers the redraw, so rows rebuilt by it do not
			    	 // trigger it again. Example: checking row 1 while 0 is selected sets index 1,
			    	 // and the redraw shows only row 1 checked.
			    	 boolean changed = selectedIndex != position;
			    	 selectedIndex = position;
			    	 contentUrl=options.get(selectedIndex).getUrl();
			    	 if (changed)
		    	         ((BaseAdapter)qualityList.getAdapter()).notifyDataSetChanged();
			     }
			   }   
			  });
		   // The listener is already attached, so checking the selected row here also sets
		   // contentUrl. Drawing the list therefore replaces the constructor's default with that
		   // option's URL, which is the low URL whenever one is present.
		   if (position==selectedIndex)
	    	   uncl.setChecked(true);
	   
		   return uncl;  
		}// view
	}// Class - QualityAdapter  
	// constructor
	public MediaQualityDialog(Activity pactivity, Dialog pdialog, String pmessage,DataVO data) {
		activity         = (CMSDetailAudioActivity) pactivity;
		dialog           = pdialog;
		message          = pmessage;
		lightTypeface    = Typeface.createFromAsset(activity.getAssets(), "Montserrat_Light.ttf");
		regularTypeface  = Typeface.createFromAsset(activity.getAssets(), "Montserrat_Regular.ttf");
		this.data=data;
		// Type "v" uses the medium URL, "audio" and "pdf" use the audio URL, and any other type
		// keeps its existing content URL.
		if (data.getType().equalsIgnoreCase("v"))
			data.setContentUrl(data.getMed_url());
		else if (data.getType().equalsIgnoreCase("audio") || data.getType().equalsIgnoreCase("pdf"))
			data.setContentUrl(data.getAudioUrl());
		if (data!=null) {
			// An empty content URL leaves the static contentUrl at whatever an earlier instance
			// set.
			if (!data.getContentUrl().equals(""))
			{		
				contentUrl = data.getContentUrl();
			}
		}
	}// constructor
	
	// inflates the view
	public void inflateView(int layoutId) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		container = (RelativeLayout) inflater.inflate(layoutId, null);
		qualityList  = (ListView)container.findViewById(R.id.listView);
		if (data!=null) {
			// The list is shown only when a low URL exists; an item with only standard or high
			// URLs gets no list.
			if (!data.getLow_url().equals("")) {
				qualityList.setVisibility(android.view.View.VISIBLE);	
				qualityList.setAdapter(new QualityAdapter(activity));
			}else{
				qualityList.setVisibility(android.view.View.GONE);	
			}
		}else{
			qualityList.setVisibility(android.view.View.GONE);	
		}
		typeButton       = (Button)container.findViewById(R.id.type);
		categoryButton   = (Button)container.findViewById(R.id.category);
		messageView      = (TextView)container.findViewById(R.id.message);
		titleView        = (TextView)container.findViewById(R.id.title);
		// Type "v" hides the message; other types show the text passed to the constructor.
		if (data.getType().equalsIgnoreCase("v")){
			messageView.setText("");	
			messageView.setVisibility(android.view.View.GONE);
		}else 
			messageView.setText(message);
		RelativeLayout footer             = (RelativeLayout)container.findViewById(R.id.commentsLayout);
		RelativeLayout topBar           = (RelativeLayout)container.findViewById(R.id.topBar);
		closeSection                      = (RelativeLayout)container.findViewById(R.id.closeSection);
		closeSection.setBackgroundResource(R.drawable.button_pressed);
		typeButton.setTypeface(regularTypeface);
		messageView.setTypeface(lightTypeface);
		categoryButton.setTypeface(regularTypeface);
		titleView.setTypeface(regularTypeface);
		// Only the close area is wired here; the other two buttons are exposed through getters for
		// the caller.
		closeSection.setOnClickListener(this);
	}// inflateView
	
	// Builds the available quality options of play
    public final ArrayList<QualityOption> buildQualityOptions() {
    	ArrayList<QualityOption> result = new ArrayList<QualityOption>();
    	String size ="";
    	try {
    		// A fresh QualityOption is made for each slot, so every added entry is a distinct
    		// object.
    		QualityOption option = new QualityOption();
    		if (!data.getLow_url().equals("")) {
    			option.setUrl(data.getLow_url());
    			size=data.getLow_size();
    			// The label is the localized level name, a space, then the size text. Options are
    			// added in low, standard, high order, and any with an empty URL is skipped, so low
    			// and high alone give two rows at indexes 0 and 1.
    			option.setLabel(activity.getResources().getString(R.string.low)+" "+size);
    			result.add(option);
    		}
    		
    		option = new QualityOption();//---------------
			if (!data.getMed_url().equals("")) {
    			option.setUrl(data.getMed_url());
    			size =data.getMed_size();
    			option.setLabel(activity.getResources().getString(R.string.standard)+" "+size);
    			result.add(option);
			}
			
    		option = new QualityOption();//---------------
			if (!data.getHigh_url().equals("")) {
    			option.setUrl(data.getHigh_url());
    			size =data.getHigh_size();
    			option.setLabel(activity.getResources().getString(R.string.high)+" "+size);
				result.add(option);
			}
    	}catch(Exception ex) {
    		// On failure the exception is logged and the options added so far are still returned.
    		Utils.logException(ex, "", "");
    	}
    	return result;
    }// buildQualityOptions

	public View getRootView() {
		return container;
	}// getRootView;
	
	public Button getTypeButton() {
		return typeButton;
	}
	
	public Button getCategoryButton() {
		return categoryButton;
	}
	
	@Override
	public void onClick(View pView) {
		switch (pView.getId()) {
		case R.id.closeSection:
			// Playback is re-enabled before the dialog is dismissed.
			activity.setPlayEnabled(true);
			dialog.dismiss();
			break;
		}// switch
	}// onClick

}// MediaQualityDialog
