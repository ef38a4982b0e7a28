/*
 * A registration screen with three modes: a splash view, a sign-in form and a sign-up form. The
 * splash buttons set registerMode, and applyRegisterMode then shows or hides every field to match
 * it. Submitting, by button or by the enter key on the last field, reads the form and starts an
 * ApiEngine request under a progress dialog. apiListener reads the reply using the same
 * registerMode. Success shows a message whose OK button finishes the activity. The Back key
 * returns from either form to the splash screen.
 */
package com.selteria.serge.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.selteria.serge.library.R;
import com.selteria.utils.http.ApiEngine;
import com.selteria.utils.http.ApiEngine.API_RESULT;

/**
 * The launching intent must carry extras holding an API key and a drive id, because onCreate reads
 * both without checking for a missing bundle.
 */
public class LogodriveRegisterActivity extends Activity {
  /**
   * Public so that callers can put the drive id into the launching intent; the API key extra is
   * read under API_KEY_KEY.
   */
  public static final String LOGODRIVE_ID_KEY = "driveId";

  /**
   * SPLASH sends nothing on submit, SIGN_IN sends username and password, and SIGN_UP sends the
   * whole form.
   */
  private enum REGISTER_MODE {
    SPLASH, SIGN_IN, SIGN_UP
  }

  private static final String API_KEY_KEY = "apiKey";

  private String apiKey;
  private String driveId;

  private LinearLayout scrollerLayout;

  private ImageView headerImage;

  private RelativeLayout splashHolder;

  private TextView firstNameTitle;
  private EditText firstNameText;

  private TextView lastNameTitle;
  private EditText lastNameText;

  private TextView emailTitle;
  private EditText emailText;

  private TextView usernameTitle;
  private EditText usernameText;

  private TextView passwordTitle;
  private EditText passwordText;

  private TextView passwordConfirmTitle;
  private EditText passwordConfirmText;

  private TextView passwordHintTitle;
  private EditText passwordHintText;

  private TextView genderTitle;
  private Spinner genderSpinner;

  private TextView zipTitle;
  private EditText zipText;

  private Button submitButton;
  private Button signinButton;
  private Button signupButton;

  /**
   * Shared by the click handlers, the editor listener and the reply handler, so the mode that was
   * active when a request was sent is also the mode used to read its reply.
   */
  private REGISTER_MODE registerMode;

  /**
   * Set in doSubmit just before each request and cancelled in apiListener when the reply arrives.
   */
  private ProgressDialog dialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // getExtras is dereferenced at once, so an intent with no extras makes onCreate throw here.
    Bundle intentData = getIntent().getExtras();
    apiKey = intentData.getString(API_KEY_KEY);
    driveId = intentData.getString(LOGODRIVE_ID_KEY);

    setContentView(R.layout.logodrive_register);

    headerImage = (ImageView) findViewById(R.id.headerImage);
    splashHolder = (RelativeLayout) findViewById(R.id.splashHolder);

    scrollerLayout = (LinearLayout) findViewById(R.id.scrollerLayout);

    firstNameTitle = (TextView) findViewById(R.id.firstNameTitle);
    firstNameText = (EditText) findViewById(R.id.firstNameText);

    lastNameTitle = (TextView) findViewById(R.id.lastNameTitle);
    lastNameText = (EditText) findViewById(R.id.lastNameText);

    emailTitle = (TextView) findViewById(R.id.emailTitle);
    emailText = (EditText) findViewById(R.id.emailText);

    usernameTitle = (TextView) findViewById(R.id.usernameTitle);
    usernameText = (EditText) findViewById(R.id.usernameText);

    passwordTitle = (TextView) findViewById(R.id.passwordTitle);
    passwordText = (EditText) findViewById(R.id.passwordText);

    passwordConfirmTitle = (TextView) findViewById(R.id.passwordConfirmTitle);
    passwordConfirmText = (EditText) findViewById(R.id.passwordConfirmText);

    passwordHintTitle = (TextView) findViewById(R.id.passwordHintTitle);
    passwordHintText = (EditText) findViewById(R.id.passwordHintText);

    genderTitle = (TextView) findViewById(R.id.genderTitle);
    genderSpinner = (Spinner) findViewById(R.id.genderSpinner);

    zipTitle = (TextView) findViewById(R.id.zipTitle);
    zipText = (EditText) findViewById(R.id.zipText);

    submitButton = (Button) findViewById(R.id.submitButton);
    signinButton = (Button) findViewById(R.id.signinButton);
    signupButton = (Button) findViewById(R.id.signupButton);

    // actionListener is an instance field initialised when the object is constructed, so it
    // already exists by the time onCreate attaches it to the eight text fields.
    firstNameText.setOnEditorActionListener(actionListener);
    lastNameText.setOnEditorActionListener(actionListener);
    emailText.setOnEditorActionListener(actionListener);
    usernameText.setOnEditorActionListener(actionListener);
    passwordText.setOnEditorActionListener(actionListener);
    passwordConfirmText.setOnEditorActionListener(actionListener);
    passwordHintText.setOnEditorActionListener(actionListener);
    zipText.setOnEditorActionListener(actionListener);

    // The spinner offers only "M" and "F", so the gender sent on sign-up is one of those two
    // values.
    genderSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
        android.R.id.text1, new String[] { "M", "F" }));

    // Starting in SPLASH hides both forms until a splash button picks one.
    registerMode = REGISTER_MODE.SPLASH;
    applyRegisterMode();

    signinButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        registerMode = REGISTER_MODE.SIGN_IN;
        applyRegisterMode();
      }
    });

    signupButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        registerMode = REGISTER_MODE.SIGN_UP;
        applyRegisterMode();
      }
    });

    submitButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        doSubmit();
      }
    });
  }

  /**
   * Reads every field in every mode, but only the values used by the current mode are sent. In
   * SPLASH no case matches, so nothing is sent and no dialog is shown.
   */
  private void doSubmit() {
    scrollerLayout.setEnabled(false);

    String firstName = firstNameText.getText().toString();
    String lastName = lastNameText.getText().toString();
    String email = emailText.getText().toString();
    String username = usernameText.getText().toString();
    String password = passwordText.getText().toString();
    String passwordConfirm = passwordConfirmText.getText().toString();
    String passwordHint = passwordHintText.getText().toString();
    String gender = (String) genderSpinner.getSelectedItem();
    String zip = zipText.getText().toString();

    switch (registerMode) {
    case SIGN_IN:
      // The dialog is indeterminate and is closed only by apiListener when ApiEngine reports back.
      dialog = ProgressDialog.show(this, "", "Sending. Please wait...", true);
      ApiEngine.registerExistingLogodriveUser(this, apiKey, apiListener, username, password,
          driveId);
      break;
    case SIGN_UP:
      // An exact, case-sensitive comparison: "abc" against "abc " fails and shows the alert
      // without sending anything. Two empty fields count as a match.
      if (password.equals(passwordConfirm)) {
        dialog = ProgressDialog.show(this, "", "Sending. Please wait...", true);
        ApiEngine.addNewLogodriveUser(this, apiKey, apiListener, firstName, lastName, email,
            username, password, passwordHint, gender, zip, driveId);
      } else {
        String message = "Passwords did not match";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        AlertDialog alert = builder.create();
        alert.show();
      }
      break;
    }
  }

  /**
   * Each mode sets the visibility of the splash holder, the header, every title and field, and the
   * submit button, so switching between modes in any order leaves nothing over from the previous
   * mode. The sign-in and sign-up buttons are never changed here.
   */
  private void applyRegisterMode() {
    switch (registerMode) {
    case SPLASH:
      splashHolder.setVisibility(View.VISIBLE);

      headerImage.setVisibility(View.GONE);
      firstNameTitle.setVisibility(View.GONE);
      firstNameText.setVisibility(View.GONE);
      lastNameTitle.setVisibility(View.GONE);
      lastNameText.setVisibility(View.GONE);
      emailTitle.setVisibility(View.GONE);
      emailText.setVisibility(View.GONE);
      usernameTitle.setVisibility(View.GONE);
      usernameText.setVisibility(View.GONE);
      passwordTitle.setVisibility(View.GONE);
      passwordText.setVisibility(View.GONE);
      // SPLASH resets the password field's IME action to NEXT, and SIGN_IN changes it to GO
      // because the password is that form's last field. SIGN_UP keeps whatever action the mode
      // before it set.
      passwordText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
      passwordConfirmTitle.setVisibility(View.GONE);
      passwordConfirmText.setVisibility(View.GONE);
      passwordHintTitle.setVisibility(View.GONE);
      passwordHintText.setVisibility(View.GONE);
      genderTitle.setVisibility(View.GONE);
      genderSpinner.setVisibility(View.GONE);
      zipTitle.setVisibility(View.GONE);
      zipText.setVisibility(View.GONE);
      submitButton.setVisibility(View.GONE);
      break;
    case SIGN_IN:
      splashHolder.setVisibility(View.GONE);

      headerImage.setVisibility(View.VISIBLE);
      firstNameTitle.setVisibility(View.GONE);
      firstNameText.setVisibility(View.GONE);
      lastNameTitle.setVisibility(View.GONE);
      lastNameText.setVisibility(View.GONE);
      emailTitle.setVisibility(View.GONE);
      emailText.setVisibility(View.GONE);
      usernameTitle.setVisibility(View.VISIBLE);
      usernameText.setVisibility(View.VISIBLE);
      passwordTitle.setVisibility(View.VISIBLE);
      passwordText.setVisibility(View.VISIBLE);
      passwordText.setImeOptions(EditorInfo.IME_ACTION_GO);
      passwordHintTitle.setVisibility(View.GONE);
      passwordHintText.setVisibility(View.GONE);
      passwordConfirmTitle.setVisibility(View.GONE);
      passwordConfirmText.setVisibility(View.GONE);
      genderTitle.setVisibility(View.GONE);
      genderSpinner.setVisibility(View.GONE);
      zipTitle.setVisibility(View.GONE);
      zipText.setVisibility(View.GONE);
      submitButton.setVisibility(View.VISIBLE);
      break;
    case SIGN_UP:
      // The disclaimer appears over the sign-up form, which is laid out just below. "Disagree"
      // closes the whole activity, and "Agree" only dismisses the dialog.
      showDisclaimer();

      splashHolder.setVisibility(View.GONE);

      headerImage.setVisibility(View.VISIBLE);
      firstNameTitle.setVisibility(View.VISIBLE);
      firstNameText.setVisibility(View.VISIBLE);
      lastNameTitle.setVisibility(View.VISIBLE);
      lastNameText.setVisibility(View.VISIBLE);
      emailTitle.setVisibility(View.VISIBLE);
      emailText.setVisibility(View.VISIBLE);
      usernameTitle.setVisibility(View.VISIBLE);
      usernameText.setVisibility(View.VISIBLE);
      passwordTitle.setVisibility(View.VISIBLE);
      passwordText.setVisibility(View.VISIBLE);
      passwordConfirmTitle.setVisibility(View.VISIBLE);
      passwordConfirmText.setVisibility(View.VISIBLE);
      passwordHintTitle.setVisibility(View.VISIBLE);
      passwordHintText.setVisibility(View.VISIBLE);
      genderTitle.setVisibility(View.VISIBLE);
      genderSpinner.setVisibility(View.VISIBLE);
      zipTitle.setVisibility(View.VISIBLE);
      zipText.setVisibility(View.VISIBLE);
      submitButton.setVisibility(View.VISIBLE);
      break;
    }
  }

  /**
   * Used for both a successful sign-in and a successful sign-up. OK finishes the activity, so the
   * user returns to the screen that launched it.
   */
  private void doSuccess() {
    String successMessage = "Thank you for registering with us. " +
        "We need your help to create the largest image/video database in the world. " +
        "Together, we will IMPROVE search. " +
        "Please check for your rewards at www.rewards.example.";

    Builder disclaimerBuilder = new AlertDialog.Builder(LogodriveRegisterActivity.this)
        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            finish();
          }
        });
    disclaimerBuilder.setMessage(successMessage);
    AlertDialog disclaimerAlert = disclaimerBuilder.create();
    disclaimerAlert.show();
  }

  private void showDisclaimer() {
    String disclaimerMessage =
        "Users agree to the terms and conditions outlined in this Terms of "
            + "Use Agreement (\"Agreement\") with respect to the information and "
            + "content provided by the Site (the \"Site\"). Example Inc (the "
            + "\"Company\") is not demonstrating or in any way representing "
            + "ownership of the trademark. Upon submission, the Company will "
            + "make all effort to contact the owner of the brand represented in "
            + "the image and offer them a subscription to the company's service.\n\n"

            + "The User represents they came about the image in a public venue "
            + "and have no ownership interest, agreement or relationship with "
            + "the brand. User also represents that they have provided their best "
            + "guess in suggesting a website. User also agrees it has no "
            + "ownership over the photo or any claim to a copyright. Company "
            + "acknowledges that User has no authority to bind or assign an "
            + "image to a specific website but used best judgement in entering a "
            + "URL. Company will NOT publish mark or make image available for "
            + "public viewing until it receives proper authorization from the "
            + "owner of the trademark or image.\n\n"

            + "Finally, Company agrees to compensate the User based on the "
            + "compensation agreement defined on the Company website "
            + "(http://www.rewards.example). User agrees to visit website and "
            + "agree to terms in a reasonable amount of time. Both parties agree "
            + "this agreement constitutes the entire and only agreement between "
            + "Company and the User of the Site. This agreement supersedes any "
            + "and all prior agreements. ";

    // Each button receives the disclaimer dialog itself as its callback argument, so cancel closes
    // only this alert.
    Builder disclaimerBuilder = new AlertDialog.Builder(LogodriveRegisterActivity.this)
        .setPositiveButton("Agree", new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int whichButton) {
            dialog.cancel();
          }

        }).setNegativeButton("Disagree", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // go back
            finish();
          }

        });
    disclaimerBuilder.setMessage(disclaimerMessage);
    AlertDialog disclaimerAlert = disclaimerBuilder.create();
    disclaimerAlert.show();
  }

  /**
   * From either form, Back returns to the splash view instead of leaving. The activity closes only
   * when Back is pressed on the splash view.
   */
  @Override
  public void onBackPressed() {
    if (registerMode == REGISTER_MODE.SPLASH) {
      super.onBackPressed();
    } else {
      registerMode = REGISTER_MODE.SPLASH;
      applyRegisterMode();
    }
  }

  /**
   * Submits only when the last field of the current form is confirmed: the password in SIGN_IN, or
   * the ZIP code in SIGN_UP. In SPLASH this listener does nothing.
   */
  private OnEditorActionListener actionListener = new OnEditorActionListener() {
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      // Android passes a null event when the action does not come from an enter key, so those
      // calls return here without submitting.
      if (v != null && event != null) {
        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE
            || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
          switch (registerMode) {

          case SIGN_IN:
            // Focus moves to the submit button before doSubmit runs, so the text field gives up
            // the keyboard focus.
            if (v == passwordText) {
              submitButton.requestFocus();
              doSubmit();
            }
            break;

          case SIGN_UP:
            if (v == zipText) {
              submitButton.requestFocus();
              doSubmit();
            }
            break;
          }
        }
      }

      // Returning false lets the system's default handling of the action, such as moving focus to
      // the next field, still happen.
      return false;
    }
  };

  /**
   * The response is read according to registerMode at the moment it arrives, so the mode must not
   * change while a request is pending. A sign-in response is cast to a login response and a
   * sign-up response to a new-user response. Any result other than GOOD, or a mode of SPLASH,
   * only closes the progress dialog.
   */
  private ApiEngine.ApiListener apiListener = new ApiEngine.ApiListener() {
    // Only AUTH or CREATED values of SUCCESS and FAILED are handled, and any other value from the
    // response leaves the screen unchanged after the dialog closes.
    public void onApiReturn(ApiEngine.ApiListenerEvent event) {
      // The progress dialog is shown in doSubmit before every request, so it exists by the time
      // any result comes back.
      dialog.cancel();
      if (event.getApiResult() == API_RESULT.GOOD) {
        switch (registerMode) {
        case SIGN_IN:
          // The cast depends on ApiEngine returning a login response for
          // registerExistingLogodriveUser, which matches SIGN_IN being the mode that sent the
          // request.
          ApiEngine.LogoDriveLoginResponse logodriveAuthResponse =
              (ApiEngine.LogoDriveLoginResponse) event.getData();
          switch (logodriveAuthResponse.getAuth()) {
          case SUCCESS:
            doSuccess();
            break;

          case FAILED:
            // The failure alert's OK button only closes the alert, so the user stays on the
            // sign-in form to try again.
            String loginFailMessage = "Login failed";
            Builder loginBuilder = new AlertDialog.Builder(LogodriveRegisterActivity.this)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                  }
                });
            loginBuilder.setMessage(loginFailMessage);
            AlertDialog loginFailAlert = loginBuilder.create();
            loginFailAlert.show();
            break;
          }
          break;

        case SIGN_UP:
          ApiEngine.LogoDriveNewUserResponse logodriveNewUserResponse =
              (ApiEngine.LogoDriveNewUserResponse) event.getData();
          // A failed sign-up shows the server's own fail message text, not a fixed string, and
          // leaves the form open for correction.
          switch (logodriveNewUserResponse.getCreated()) {
          case SUCCESS:
            doSuccess();
            break;

          case FAILED:
            String failureMessage = logodriveNewUserResponse.getFailMessage();
            Builder failureBuilder = new AlertDialog.Builder(LogodriveRegisterActivity.this)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                  }
                });
            failureBuilder.setMessage(failureMessage);
            AlertDialog failreAlert = failureBuilder.create();
            failreAlert.show();
            break;
          }
        }
      }
    }
  };
}
