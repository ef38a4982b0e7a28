/*
 * Exercises the Logodrive screens that register a photographed logo under a drive id with a title
 * and URL, against the LogodriveServer started before each test. Each submit's reply comes back as
 * an alert dialog, read through answer, which idles the main looper until a new dialog shows. The
 * reply texts matched here show that signing up changes the reply given to later registrations.
 * Sign-up and sign-in run on LogodriveRegisterActivity, which is reached either from the thank-you
 * dialog or from an intent built with an apiKey and a driveId.
 */
package com.selteria.serge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.VideoView;
import com.drareno.sapp.AppStart;
import com.selteria.server.LogodriveServer;
import com.selteria.serge.library.R;
import java.net.ServerSocket;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class LogodriveActivityTest {
	private Application app;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		LogodriveServer.start(app);
	}

	@Test
	public void newDriveGoesOnToSignUpAndHelpPlaysTheVideo() throws Exception {
		// Each test uses its own drive id, so registrations from one test cannot match another's.
		LogodriveActivity logodrive = logodrive("drive-1");
		type(logodrive, R.id.titleText, "Corner Cafe");
		type(logodrive, R.id.urlText, "http://cornercafe.example");
		logodrive.findViewById(R.id.sendButton).performClick();
		AlertDialog thanks = answer();
		assertTrue(message(thanks).startsWith("Thank you for registering this image."));
		// The neutral button leads to sign-up; idling the looper lets that launch be recorded.
		thanks.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The register screen's launch is read from the application's shadow rather than the
		// activity's.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(LogodriveRegisterActivity.class.getName(), next.getComponent().getClassName());
		LogodriveRegisterActivity register = Robolectric.buildActivity(LogodriveRegisterActivity.class, next).setup().get();
		signUp(register, "ann@mail.example", "secret", "secret");
		assertTrue(message(answer()).startsWith("Thank you for registering with us."));

		LogodriveActivity second = logodrive("drive-2");
		type(second, R.id.titleText, "Bakery");
		type(second, R.id.urlText, "http://bakery.example");
		second.findViewById(R.id.sendButton).performClick();
		// After the sign-up, a new drive gets a different thank-you text.
		assertTrue(message(answer()).startsWith("Thank you for taking the time to register this image."));

		second.findViewById(R.id.helpButton).performClick();
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		// The help button opens the video player, which is expected to be playing the help video
		// from the fixed URL.
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoView));
		assertEquals("http://sdk.example/resources/videos/_Logodrive_Droid.mp4", video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	@Test
	public void failedSubmitsShowTheServersMessageOrATimeout() throws Exception {
		LogodriveActivity empty = logodrive("drive-3");
		type(empty, R.id.urlText, "http://nameless.example");
		empty.findViewById(R.id.sendButton).performClick();
		// Without a title the service answers with this message, and the same screen can be sent
		// again once the title is filled in.
		assertEquals("Please enter both a title and a URL.", message(answer()));
		// the screen stays open, and a second send goes through
		type(empty, R.id.titleText, "Nameless");
		empty.findViewById(R.id.sendButton).performClick();
		assertTrue(message(answer()).startsWith("Thank you for registering this image."));

		// Opening and closing a socket on port 0 yields a local port with nothing listening on it.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// The stored URL remains in place for the rest of this test, so the sign-in below goes to
		// the same dead port.
		app.getSharedPreferences("SERGE", 0).edit().putString("LOGODRIVE_URL", "http://127.0.0.1:" + closed.getLocalPort()).commit();
		LogodriveActivity down = logodrive("drive-4");
		type(down, R.id.titleText, "Corner Cafe");
		type(down, R.id.urlText, "http://cornercafe.example");
		down.findViewById(R.id.sendButton).performClick();
		assertEquals("Network timeout.", message(answer()));

		// a sign-in that gets no answer closes its progress dialog too
		Intent intent = new Intent(app, LogodriveRegisterActivity.class).putExtra("apiKey", "sapp").putExtra("driveId", "drive-4");
		LogodriveRegisterActivity register = Robolectric.buildActivity(LogodriveRegisterActivity.class, intent).setup().get();
		register.findViewById(R.id.signinButton).performClick();
		type(register, R.id.usernameText, "ann");
		type(register, R.id.passwordText, "secret");
		register.findViewById(R.id.submitButton).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Ends only once the progress dialog has closed, even though no answer arrives.
		AppStart.waitFor(() -> !progress.isShowing());
	}

	@Test
	public void badSignUpFieldsAreRefused() throws Exception {
		Intent intent = new Intent(app, LogodriveRegisterActivity.class).putExtra("apiKey", "sapp").putExtra("driveId", "drive-5");
		LogodriveRegisterActivity register = Robolectric.buildActivity(LogodriveRegisterActivity.class, intent).setup().get();
		signUp(register, "bob@mail.example", "secret", "other");
		// The mismatch message is read at once, with no wait.
		assertEquals("Passwords did not match", message(ShadowAlertDialog.getLatestAlertDialog()));

		signUp(register, "bob at mail", "secret", "secret");
		// answer ignores the mismatch dialog that is already latest and waits for a newer one.
		assertEquals("Please enter a valid email address.", message(answer()));
	}

	private LogodriveActivity logodrive(String driveId) {
		// Every Logodrive screen here gets the same apiKey and a 3-byte picture; only the drive id
		// varies.
		Intent intent = new Intent(app, LogodriveActivity.class).putExtra("apiKey", "sapp")
				.putExtra(LogodriveActivity.LOGODRIVE_ID_KEY, driveId).putExtra(SergeActivity.PICTURE_DATA_KEY, new byte[] {1, 2, 3});
		return Robolectric.buildActivity(LogodriveActivity.class, intent).setup().get();
	}

	private void signUp(LogodriveRegisterActivity register, String email, String password, String confirm) {
		// Sign-up first shows an alert whose positive button must be pressed before the form
		// fields are filled and submitted.
		register.findViewById(R.id.signupButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		type(register, R.id.firstNameText, "Ann");
		type(register, R.id.lastNameText, "Lee");
		type(register, R.id.emailText, email);
		type(register, R.id.usernameText, "ann");
		type(register, R.id.passwordText, password);
		type(register, R.id.passwordConfirmText, confirm);
		type(register, R.id.zipText, "10115");
		register.findViewById(R.id.submitButton).performClick();
	}

	private static void type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Waits for the service's answer to reach the screen and returns the alert it shows. */
	private static AlertDialog answer() throws InterruptedException {
		// The dialog that is latest before the wait, so an older reply is never returned as the
		// new one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Up to 500 rounds of idling and 10 ms sleeps, so at least about 5 seconds, before the
		// test fails.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			if (latest != null && latest != before && latest.isShowing()) {
				return latest;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no answer shown");
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}
}
