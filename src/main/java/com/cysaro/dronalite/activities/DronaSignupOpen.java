/*
 * Shows the sign-up screen and runs Google sign-in from either of its two sign-up buttons, then
 * turns the returned account into a signed token for the sign-up request. onCreate builds the
 * Google client, loads fonts and view references through initViews, and wires the buttons.
 * startGoogleSignIn launches the Google intent with signInRequestCode, and onActivityResult
 * matches that code and passes the task to handleSignInResult. handleSignInResult signs a JWT and
 * hands it to sendSignupToken. The Sign In link instead opens the login screen and closes this
 * one.
 */
package com.cysaro.dronalite.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.ijp.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

public class DronaSignupOpen extends AbstractAppPauseActivity{
    /**
     * Built in onCreate with email access requested; startGoogleSignIn uses it to produce the
     * sign-in intent.
     */
    public GoogleSignInClient googleSignInClient;
    /**
     * Request code that ties the Google sign-in intent to its result; onActivityResult ignores
     * results that carry any other code.
     */
    public int signInRequestCode = 1011;

    public ImageThumbLayout appLogo;
    public TextView appNameText, signUpButtonText, emailLabel, termDescription, termsAndConditions, continueButton, versionNameText;
    public EditText emailEditText;

    public Typeface appNameTypeface, mediumTypeface, regularTypeface,  appNameSemiBoldTypeface ;

    public Context context;


    /**
     * Finishes this activity after starting the login screen, so this screen does not stay on the
     * back stack behind it.
     */
    private void startLoginActivity(android.view.View view) {
        Intent intent = new Intent(DronaSignupOpen.this,DronaLoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void onSignUpButtonClick(View view) {
        startGoogleSignIn();
    }

    private void onCustomizedSignUpClick(android.view.View view) {
        startGoogleSignIn();
    }
    /**
     * Sets the label on the first TextView child of the Google button and stops there; if the
     * button has no TextView child, nothing changes.
     */
    public void setSignInButtonText(SignInButton button, String text) {
        for(int i = 0; i < button.getChildCount(); i++) {
            View v = button.getChildAt(i);
            if(v instanceof TextView) {
                ((TextView) v).setText(text);
                return;
            }
        }
    }

    /**
     * Needs initViews to have run first, because every field used here is assigned there;
     * appNameText receives two faces, and the semi-bold one set last is the one that stays.
     */
    public final void applyTypefaces()
    {
        appNameText.setTypeface(appNameTypeface);
        appNameText.setTypeface(appNameSemiBoldTypeface);
        emailLabel.setTypeface(mediumTypeface);
        signUpButtonText.setTypeface(mediumTypeface);
        emailEditText.setTypeface(regularTypeface);
        termDescription.setTypeface(regularTypeface);
        termsAndConditions.setTypeface(mediumTypeface);
        continueButton.setTypeface(mediumTypeface);
        versionNameText.setTypeface(regularTypeface);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for the sign-in request are handled; the returned intent data is turned
        // into a task whose outcome handleSignInResult reads.
        if(requestCode == signInRequestCode) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drona_signup_open);
        context=this;
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);
        // Must run before the typeface calls below, because it creates mediumTypeface and
        // regularTypeface; called later, those fields would still be null here.
        initViews();

        appLogo=(ImageThumbLayout)findViewById(R.id.appLogo);
        appLogo.setAdjustViewBounds(true);
        appLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);

        TextView loginText=findViewById(R.id.tv_login);
        TextView loginTextDescription=findViewById(R.id.tv_login_desc);
        loginText.setText(Html.fromHtml("<u>Sign In</u>"));
        loginText.setTypeface(mediumTypeface);
        loginTextDescription.setTypeface(regularTypeface);

        RelativeLayout rl_fields=findViewById(R.id.rl_fields);
        RelativeLayout rl_open_sign_in=findViewById(R.id.rl_open_sign_in);
        rl_fields.setVisibility(View.VISIBLE);
        rl_open_sign_in.setVisibility(View.GONE);

        SignInButton signInButton = findViewById(R.id.sign_up_button);
        RelativeLayout sign_up_button_customized=findViewById(R.id.rl_sign_up_button_customized);

        setSignInButtonText(signInButton,"Or Sign Up with Google");
        // The stock Google button and the customized layout both lead to the same
        // startGoogleSignIn call.
        signInButton.setOnClickListener(view -> onSignUpButtonClick(view));

        sign_up_button_customized.setOnClickListener(view -> onCustomizedSignUpClick(view));
        loginText.setOnClickListener(v -> startLoginActivity(v));

        applyTypefaces();
    }

    public final void startGoogleSignIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, signInRequestCode);
    }

    public final void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, which jumps to
            // the catch block so no token is built or sent.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            String emailid = account.getEmail();
            String name = account.getGivenName();
            String googleSubUnsigned = "YOUR_JWT_ISSUER_ID";
            String secretSigned = "YOUR_JWT_SIGNING_SECRET";
            // Builds an HS256-signed JWT whose claims carry the issuer string, the account email
            // and given name, and the fixed markers type=google and action=signup; the key is the
            // bytes of secretSigned in the platform default charset, and compact() yields the
            // dot-separated token string.
            String jwtToken = Jwts.builder().setHeaderParam("typ", "JWT").setHeaderParam("alg", "HS256")
                    .claim("iss", googleSubUnsigned)
                    .claim("user_email", emailid).claim("user_name", name).claim("type","google").claim("action","signup")
                    .signWith(SignatureAlgorithm.HS256, secretSigned.getBytes()).compact();
            sendSignupToken(jwtToken);
        } catch (ApiException e) {
            // On failure the status code goes to the log and the user sees a short toast asking to
            // retry.
            Log.w("ddd", "signInResult:failed code=" + e.getStatusCode());
            Toast.makeText(context, "Google sign up was not completed. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    public void sendSignupToken(String token)
    {
        // Passes the token and this activity to Utils.buildSignInRequest, then hands the resulting
        // request to Utils.executeBackgroundTask along with an empty second argument.
        Utils.executeBackgroundTask(context,"",Utils.buildSignInRequest(this,token));
    }

    public final void initViews() {
        // Loads the Montserrat faces from the assets folder into the fields that applyTypefaces
        // and onCreate read; createFromAsset throws if a named font file is absent.
        Typeface appNameTypeface_light = Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_Regular.ttf");
        appNameTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_SemiBold.ttf");

        appNameTypeface_light = Typeface.createFromAsset(getAssets(),"Montserrat_Light.ttf");
        Typeface.createFromAsset(getAssets(),"Montserrat_Regular.ttf");
        appNameSemiBoldTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_SemiBold.ttf");
        mediumTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_Medium.ttf");

        //initializing views
        appNameText = (TextView) findViewById(R.id.appNameText);
        TextView nameLabel = (TextView) findViewById(R.id.name_label);
        emailLabel = (TextView) findViewById(R.id.email_label);
        EditText nameEditText = (EditText) findViewById(R.id.enter_name_edittext);
        emailEditText = (EditText) findViewById(R.id.enter_email_edittext);
        termDescription = (TextView) findViewById(R.id.term_description);
        termsAndConditions = (TextView) findViewById(R.id.terms_and_conditions);
        continueButton = (TextView) findViewById(R.id.continue_button);
        RelativeLayout continueButtonSection = (RelativeLayout) findViewById(R.id.continue_button_section);
        signUpButtonText = (TextView) findViewById(R.id.tv_sign_up_button_customized);
        versionNameText = findViewById(R.id.appVersionName);
        // The label reads the app name string, then " v", then the version name; the content
        // description adds appVersiontext in front of the same text for screen readers.
        versionNameText.setText(getResources().getString(R.string.txt_drona_mobile) + " v" + getResources().getString(R.string.version_name));
        /*********************To read through using talkback******/
        versionNameText.setContentDescription(getResources().getString(R.string.appVersiontext)+getResources().getString(R.string.txt_drona_mobile) + " v" + getResources().getString(R.string.version_name));
        versionNameText.setPadding(0, 0, 0, 0);
    }


}
