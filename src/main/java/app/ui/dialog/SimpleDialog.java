/*
 * Builds and shows a non-cancelable dialog from R.layout.dialog_new_1 with the default dialog
 * theme, in an OK, yes/no or submit/cancel/start-new mode. Only OK mode keeps a button reference;
 * the other modes pass their buttons to configure hooks, of which only configureThirdButton can be
 * overridden. So getPrimaryButton returns a button only after an OK-mode show, while
 * getCloseLayout works in every mode.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.ijp.R;

public class SimpleDialog extends Dialog {
    public Button primaryButton;
    public RelativeLayout closeLayout;
    public RelativeLayout topBar,closeSection;
    public Context context;
    /**
     * Copied from the top bar's layout params in initView and applied to the button rows and the
     * three-mode buttons.
     */
    public int topBarHeight;

    public SimpleDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }
    public RelativeLayout getCloseLayout() {
        return closeLayout;
    }
    public Button getPrimaryButton() {
        return primaryButton;
    }
    /**
     * isThreeButton takes precedence over isOk. yes and no label the two-button or submit/cancel
     * buttons and are ignored in OK mode.
     */
    public final void initView(String yes, String no, String message, String header, Context context, boolean isOk, int navColor, int passTextColor, boolean isThreeButton) {
        Typeface mTypeface = Typeface.createFromAsset(context.getAssets(), "Montserrat_Medium.ttf");

        if (getWindow() != null) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, 0xFF000000);
        }
        this.setCancelable(false);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_new_1, null);
        // Must come before setContentView, since the window rejects feature requests once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog);
        // Content must be set before the dialog-level findViewById calls below.
        setContentView(view);

        TextView title = findViewById(R.id.title);
        TextView description = view.findViewById(R.id.description);
        title.setTypeface(mTypeface);
        description.setTypeface(mTypeface);
        RelativeLayout commentsLayout = findViewById(R.id.commentsLayout);
        topBar = findViewById(R.id.topBar);
        closeSection = findViewById(R.id.closeSection);
        LinearLayout twoBtnLayout = view.findViewById(R.id.twobtnlayout);
        RelativeLayout oneBtnlayout = view.findViewById(R.id.okbtnlayout);
        LinearLayout threeBtnLayout = view.findViewById(R.id.threeBtnlayout);

        ViewGroup.LayoutParams layoutParams = topBar.getLayoutParams();
        // A wrap_content or match_parent constant is copied as is, not converted to pixels.
        topBarHeight = layoutParams.height;
        view.findViewById(R.id.twobtnlayout).getLayoutParams().height = topBarHeight;
        view.findViewById(R.id.okbtnlayout).getLayoutParams().height = (topBarHeight);
        title.setText(header);
        description.setText(message);
        if(!isThreeButton) {
            if (isOk) {
                twoBtnLayout.setVisibility(View.GONE);
                oneBtnlayout.setVisibility(View.VISIBLE);
                Button ok = view.findViewById(R.id.ok);
                ok.setTypeface(mTypeface);
                setPrimaryButton(ok);
            } else {
                Button yesButton =view.findViewById(R.id.yes);
                Button noButton =  view.findViewById(R.id.no);

                yesButton.setTypeface(mTypeface);
                noButton.setTypeface(mTypeface);

                yesButton.setText(yes);
                noButton.setText(no);

                // These hooks are final and empty here, so the yes and no buttons are shown but
                // never handed to the caller.
                configurePrimaryButton(yesButton);
                configureSecondaryButton(noButton);
            }
        } else{
            Button startNewContent = view.findViewById(R.id.startNewContent);
            Button submit = view.findViewById(R.id.btnSubmit);
            Button cancel =  view.findViewById(R.id.btnCancel);

            submit.setTypeface(mTypeface);
            cancel.setTypeface(mTypeface);
            startNewContent.setTypeface(mTypeface);

            submit.setText(yes);
            cancel.setText(no);
            submit.getLayoutParams().height = topBarHeight;
            cancel.getLayoutParams().height = topBarHeight;
            startNewContent.getLayoutParams().height = topBarHeight;

            description.setText(context.getResources().getString(R.string.start_next_content_form));
            configurePrimaryButton(submit);
            configureSecondaryButton(cancel);
            // Overriding this hook is the only way to reach the start-new button.
            configureThirdButton(startNewContent);

            twoBtnLayout.setVisibility(View.GONE);
            oneBtnlayout.setVisibility(View.GONE);
            threeBtnLayout.setVisibility(View.VISIBLE);
        }
        // Exposed in every mode so callers can attach a tap handler to it.
        setCloseLayout(closeSection);
        try {
            // A failure in show() is logged and not rethrown.
            this.show();
        } catch (Exception e) {
            Utils.logException(e, "initView", "CustomDialog");
        }
    }
    public final void setCloseLayout(RelativeLayout manageUser) {
        this.closeLayout = manageUser;
    }
    public final void setPrimaryButton(Button primaryButton) {
        this.primaryButton = primaryButton;
    }
    // Intentionally does nothing
    public final void configurePrimaryButton(Button primaryButton) {

    }
    // Intentionally does nothing
    public final void configureSecondaryButton(Button primaryButton) {

    }
    // Does nothing unless overridden
    public void configureThirdButton(Button thirdButton) {

    }
    /**
     * Same as showDialogWithOptions with isThreeButton false.
     */
    public void showDialog(String yes, String no, String mMessage, String header, boolean isOk, int navColor, int passTextColor){
        showDialogWithOptions(yes, no, mMessage, header, isOk, navColor, passTextColor, false);
    }
    public void showDialogWithOptions(String yes, String no, String mMessage, String header, boolean isOk, int navColor, int passTextColor, boolean isThreeButton){
        // Uses the context given to the constructor.
        initView(yes, no, mMessage, header,context,isOk,navColor,passTextColor,isThreeButton);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
