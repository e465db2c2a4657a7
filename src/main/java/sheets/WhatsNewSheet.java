/*
 * Bottom sheet that shows the text passed under the "whatsNewData" argument in a scrollable
 * TextView below a title, with an OK label that dismisses the sheet.
 */
package sheets;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.cysaro.ijp.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class WhatsNewSheet extends BottomSheetDialogFragment {

    public Typeface mTypeface;
    public Typeface lightTypeface;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Requires an arguments bundle: if none was set, getArguments() returns null and this line
        // throws.
        String whatsNewString = getArguments().getString("whatsNewData");
        View v = inflater.inflate(R.layout.bottom_sheet_layout,
                container,
                false);

        TextView titleView = v.findViewById(R.id.textView);
        TextView whatsNewData = v.findViewById(R.id.tv_whats_new);
        TextView okText = v.findViewById(R.id.tv_ok);

        // Font loading goes through getActivity(), so the fragment must be attached to an activity
        // here.
        lightTypeface  = Typeface.createFromAsset(getActivity().getAssets(), "Montserrat_Light.ttf");
        mTypeface = Typeface.createFromAsset(getActivity().getAssets(), "Montserrat_Regular.ttf");

        titleView.setTypeface(mTypeface);
        whatsNewData.setTypeface(lightTypeface);
        okText.setTypeface(mTypeface);
        whatsNewData.setText(whatsNewString);
        // Lets long text scroll inside the TextView.
        whatsNewData.setMovementMethod(new ScrollingMovementMethod());
        okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the sheet; nothing else is signalled to the host.
                dismiss();
            }
        });
        return v;
    }


}
