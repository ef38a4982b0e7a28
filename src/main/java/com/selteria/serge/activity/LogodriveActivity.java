/*
 * Lets the user submit an image with a title and URL through ApiEngine.submitLogoDrive, using an
 * API key and drive id. The image bytes, key and id come from the starting intent's extras. The
 * send button, or an editor action on the URL field, calls doSend, which guards with the sending
 * flag and shows a progress dialog. apiListener handles the reply. A registered success shows
 * thanks and finishes, and an unregistered success shows a message and then opens
 * LogodriveRegisterActivity. A failure or a non-GOOD result clears the flag and shows a message.
 * The help button opens VideoPlayerActivity with a fixed video URL.
 */
package com.selteria.serge.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selteria.serge.library.R;
import com.selteria.utils.http.ApiEngine;

public class LogodriveActivity extends Activity {

    /**
     * Extra name for the API key, used both when reading this screen's intent and when forwarding
     * to the register screen.
     */
    private static final String API_KEY_KEY = "apiKey";
    /**
     * Extra name for the drive id, read here and forwarded under the same name to the register
     * screen.
     */
    public static final String LOGODRIVE_ID_KEY = "driveId";

    private String apiKey;
    private String logodriveId;

    private ImageView previewImage;

    private EditText titleText;
    private EditText urlText;
    private Button sendButton;
    private Button helpButton;

    private ProgressDialog dialog;

    /**
     * Set by doSend and cleared only on the failure paths; success paths leave it set because the
     * screen finishes or moves on.
     */
    private boolean sending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The starting intent must carry extras, including the picture bytes, because their length
        // is read when the preview is decoded.
        Bundle bundle = getIntent().getExtras();

        apiKey = bundle.getString(API_KEY_KEY);

        byte[] imageByteArray = bundle.getByteArray(SergeActivity.PICTURE_DATA_KEY);

        logodriveId = bundle.getString(LOGODRIVE_ID_KEY);

        setContentView(R.layout.logodrive);

        previewImage = (ImageView) findViewById(R.id.imagePreview);

        titleText = (EditText) findViewById(R.id.titleText);
        urlText = (EditText) findViewById(R.id.urlText);
        sendButton = (Button) findViewById(R.id.sendButton);
        helpButton = (Button) findViewById(R.id.helpButton);

        // One listener serves both fields. It sends only when the event is non-null, the action is
        // Next or Done or the key is Enter, and the source is urlText. Otherwise it returns false,
        // leaving the default handling.
        TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((v != null)
                        && (event != null)
                        && (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE
                        || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        && (v == urlText)) {
                    doSend();
                    return true;
                }
                return false;
            }
        };

        titleText.setOnEditorActionListener(actionListener);

        urlText.setOnEditorActionListener(actionListener);

        // If the bytes don't decode, decodeByteArray returns null and the preview is left empty.
        Bitmap bmp = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
        previewImage.setImageBitmap(bmp);

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                doSend();
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The video URL is passed under the extra name bundleVideoPlayerUrl.
                Intent newActivity = new Intent(LogodriveActivity.this, VideoPlayerActivity.class);
                newActivity.putExtra("bundleVideoPlayerUrl", "http://sdk.example/resources/videos/_Logodrive_Droid");
                startActivity(newActivity);

            }
        });
    }

    private void doSend() {
        // The flag blocks a second submit while one is pending. A failed submit clears it, so the
        // user can send again.
        if (!sending) {
            sending = true;
            Log.i("MARK", "sending logodrive");
            // The dialog can be cancelled by the user, but the request keeps running and the
            // listener still fires.
            dialog = ProgressDialog.show(this, "", "Sending. Please wait...", true);
            dialog.setCancelable(true);
            // Title and URL are read as typed when sending, so empty fields are sent as empty
            // strings.
            ApiEngine.submitLogoDrive(this, apiKey, apiListener, titleText.getText().toString(), urlText.getText().toString(), logodriveId);
        }
    }

    /**
     * Created with the instance, before onCreate, so it is ready when doSend passes it to
     * ApiEngine.
     */
    private ApiEngine.ApiListener apiListener = new ApiEngine.ApiListener() {
        @Override
        public void onApiReturn(ApiEngine.ApiListenerEvent event) {
            Log.i("MARK", "logodrive return");
            // Cancelling first closes the progress dialog on every outcome, including when the
            // screen is already finishing.
            dialog.cancel();
            // The user may have cancelled the dialog and left; a closed screen shows no alert.
            if (isFinishing()) {
                return;
            }

            // Only a GOOD result has its data cast to LogoDriveSubmitResponse; every other result
            // goes to the timeout branch.
            if (event.getApiResult() == ApiEngine.API_RESULT.GOOD) {
                ApiEngine.LogoDriveSubmitResponse response = (ApiEngine.LogoDriveSubmitResponse) event.getData();

                // The first switch checks whether the image was added; only SUCCESS goes on to
                // check registration.
                switch (response.getAdded()) {

                    case SUCCESS:
                        switch (response.getRegistered()) {

                            // Registered: the OK button closes the alert and finishes this screen.
                            case TRUE:
                                String message = "Thank you for taking the time to register this image. Together, we will IMPROVE search."
                                        + " We will be back in touch as soon as we hear from the owners of the brand or video you "
                                        + "registered.";

                                AlertDialog.Builder builder = new AlertDialog.Builder(LogodriveActivity.this)
                                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                                finish();
                                            }
                                        });
                                builder.setMessage(message);
                                AlertDialog alert = builder.create();
                                alert.show();
                                break;

                            // Not registered: the OK button opens the register screen, which also
                            // finishes this one.
                            case FALSE:
                                String message1 = "Thank you for registering this image. You get rewards for every brand that signs "
                                        + "up. Please take a few moments to register and provide some contact information. We will "
                                        + "be back in touch once the brand enrolls in the program.";

                                AlertDialog.Builder builder1 = new AlertDialog.Builder(LogodriveActivity.this)
                                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                                startRegisterActivity();
                                            }
                                        });
                                builder1.setMessage(message1);
                                AlertDialog alert1 = builder1.create();
                                alert1.show();
                                break;
                        }

                        break;

                    // Clearing the flag allows a resend; the server's fail message is shown in an
                    // alert with no buttons.
                    case FAILED:
                        sending = false;
                        String msg = response.getFailMessage();
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(LogodriveActivity.this);
                        alertBuilder.setMessage(msg);
                        AlertDialog alert1 = alertBuilder.create();
                        alert1.show();
                        break;
                }

            } else {
                // Any non-GOOD result is reported to the user as a network timeout, whatever the
                // cause.
                sending = false;
                String errorMessage = "Network timeout.";

                AlertDialog.Builder builder = new AlertDialog.Builder(LogodriveActivity.this)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                builder.setMessage(errorMessage);
                AlertDialog alert = builder.create();
                alert.show();
            }

        }
    };

    /**
     * The id and key are forwarded under the same extra names this screen reads, then this screen
     * finishes so Back does not return to it.
     */
    private void startRegisterActivity() {
        Intent intent = new Intent(this, LogodriveRegisterActivity.class);
        intent.putExtra(LOGODRIVE_ID_KEY, logodriveId);
        intent.putExtra(API_KEY_KEY, apiKey);
        startActivity(intent);
        finish();
    }
}
