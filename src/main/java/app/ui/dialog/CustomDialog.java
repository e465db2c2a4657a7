/*
 * Builds and shows a non-cancelable dialog from R.layout.dialog_new in one of three button modes:
 * a single OK button, a yes/no pair, or submit, cancel and start-new-content. A caller constructs
 * it with a theme and calls showDialog or showDialogWithOptions, which run initView and show the
 * dialog. The caller then reads buttons through the getters to attach listeners. The button fields
 * are filled only by initView and only for the chosen mode, so getters for other modes return
 * null; closeLayout is set in every mode.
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

public class CustomDialog extends Dialog {
    public Button secondaryButton;
    public Button primaryButton;
    public RelativeLayout closeLayout;
    public Button okButton;
    public RelativeLayout topBar,closeSection;
    public Context context;
    /**
     * Taken from the top bar's layout params in initView and copied onto the button rows and the
     * three-mode buttons.
     */
    public int topBarHeight;
    public Button thirdButton;

    public CustomDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }
    public RelativeLayout getCloseLayout() {
        return closeLayout;
    }

    public Button getSecondaryButton() {
        return secondaryButton;
    }

    public Button getOkButton() {
        return okButton;
    }

    public Button getPrimaryButton() {
        return primaryButton;
    }
    public Button getThirdButton() {
        return thirdButton;
    }
    /**
     * isThreeButton takes precedence over isOk. yes and no label the yes/no or submit/cancel
     * buttons; they are ignored in OK mode, where the OK text comes from the layout.
     */
    public final void initView(String yes, String no, String message, String header, Context context, boolean isOk,  int navColor,  int passTextColor, boolean isThreeButton) {
        Typeface mTypeface = Typeface.createFromAsset(context.getAssets(), "Montserrat_Medium.ttf");

        if (getWindow() != null) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, 0xFF000000);
        }
        this.setCancelable(false);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_new, null);
        // requestWindowFeature must run before setContentView, since the window rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog);
        // Content must be set before the dialog-level findViewById calls that follow, or they
        // would find nothing.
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
        // If the XML sizes the top bar with wrap_content or match_parent, that negative constant
        // is copied as is, so the button rows follow the same sizing rule rather than a pixel
        // value.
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
                setOkButton(ok);
            } else {

                Button yesButton =view.findViewById(R.id.yes);
                Button noButton =  view.findViewById(R.id.no);

                yesButton.setTypeface(mTypeface);
                noButton.setTypeface(mTypeface);

                yesButton.setText(yes);
                noButton.setText(no);

                setPrimaryButton(yesButton);
                setSecondaryButton(noButton);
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

            // In three-button mode the passed message is replaced by the start-next-content
            // string, while the header is still shown.
            description.setText(context.getResources().getString(R.string.start_next_content_form));
            setPrimaryButton(submit);
            setSecondaryButton(cancel);
            setThirdButton(startNewContent);

            twoBtnLayout.setVisibility(View.GONE);
            oneBtnlayout.setVisibility(View.GONE);
            threeBtnLayout.setVisibility(View.VISIBLE);
        }
        // The close section is exposed in every mode so callers can attach a tap handler to it.
        setCloseLayout(closeSection);

        try {
            // A failure in show() is logged and not rethrown, so the call returns normally with
            // the dialog not shown.
            this.show();
        } catch (Exception e) {
            Utils.logException(e, "initView", "CustomDialog");
        }
    }

    public final void setPrimaryButton(Button primaryButton) {
        this.primaryButton = primaryButton;
    }

    public final void setSecondaryButton(Button secondaryButton) {
        this.secondaryButton = secondaryButton;
    }

    public final void setCloseLayout(RelativeLayout manageUser) {
        this.closeLayout = manageUser;
    }
    public final void setOkButton(Button okButton) {
        this.okButton = okButton;
    }
    public void setThirdButton(Button thirdButton) {
        this.thirdButton = thirdButton;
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
