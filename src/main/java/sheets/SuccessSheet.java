/*
 * Bottom sheet that shows the message passed in its arguments under "whatsNewData" as scrollable
 * text, with an OK label that dismisses it. Each dismissal, whether by OK or otherwise, goes
 * through onDismiss, which sends the local broadcast "action_dismiss_success_bottom_sheet" so the
 * host can react.
 */
package sheets;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.ijp.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class SuccessSheet extends BottomSheetDialogFragment {

    public Typeface mTypeface;
    public Typeface lightTypeface;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Requires an arguments bundle: if none was set, getArguments() returns null and this line
        // throws.
        String successDataString = getArguments().getString("whatsNewData");
        View v = inflater.inflate(R.layout.bottom_sheet_layout_success,
                container,
                false);

        TextView toastMessage_Success = v.findViewById(R.id.tv_whats_new);
        TextView okText = v.findViewById(R.id.tv_ok);
        //create a typeface from the font file in the assets folder
        lightTypeface  = Typeface.createFromAsset(getActivity().getAssets(), "Montserrat_SemiBold.ttf");
        // Both typefaces load from assets through getActivity(), so the fragment must be attached
        // to an activity here.
        mTypeface = Typeface.createFromAsset(getActivity().getAssets(), "Montserrat_Regular.ttf");

        toastMessage_Success.setTypeface(lightTypeface);
        okText.setTypeface(mTypeface);
        toastMessage_Success.setText(successDataString);
        // Lets text longer than the view scroll inside it.
        toastMessage_Success.setMovementMethod(new ScrollingMovementMethod());
        okText.setOnClickListener(v12 -> {
            dismissSheet(v12);
        });
        return v;
    }

    private void dismissSheet(View v12) {
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The broadcast is sent before super.onDismiss runs.
        Utils.sendLocalBroadcast("action_dismiss_success_bottom_sheet",getActivity(),null);
        super.onDismiss(dialog);

    }
}
