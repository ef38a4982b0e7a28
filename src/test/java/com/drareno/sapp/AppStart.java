package com.drareno.sapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.application.ChannelSync;
import com.rentatix.rentatix.application.TrackerAndHappeningDownloader;
import com.rentatix.rentatix.data.DataManager;
import com.rentatix.rentatix.interfaces.SessionManagerLogonEvents;
import com.rentatix.server.RentatixServer;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command, not a test (surefire's default includes skip the name): {@code mvn -q test -Dtest=AppStart}.
 * Runs the app in Robolectric as a device would: starts the stand-in servers of stubs/server on 127.0.0.1 and
 * points the app's settings at them, gives the device a camera, a location fix and Wi-Fi, starts the launcher
 * activity (or {@code -Dactivity=}, with {@code -Ddata=} as a VIEW intent's data), follows the activities the app
 * starts, and for each screen writes target/screens/NN-Name.png and prints its visible views.
 * {@code -Dinput=} takes steps separated by ';': click:&lt;id name or text&gt;, type:&lt;id name&gt;=&lt;text&gt;,
 * enter:&lt;id name&gt; (the keyboard's search key), back, wait:&lt;seconds&gt;,
 * link:&lt;href&gt; (a link tapped in the first shown WebView, resolved against its page),
 * tap:&lt;id name&gt;[@x,y] (a touch down and up at x,y inside the view, else its middle), hold:&lt;id name&gt;[@x,y] (a long press),
 * answer:&lt;resultCode&gt;[:&lt;extra&gt;=&lt;value&gt;,...] (the last activity started outside the app answers the screen that
 * asked for it; RESULT_OK is -1), restart (every screen closes and the app starts again in the same process, keeping its data),
 * menu:&lt;item title&gt; (the Menu key, then that item), swipe:&lt;id name&gt;@x1,x2 (a quick horizontal drag across the view).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DeviceMediaRecorder.class, JpegCamera.class, DeviceSurfaceView.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Tabs.class, RealTabs.Children.class, RealTabs.Dialogs.class, RealTabs.ListDialogs.class})
public class AppStart {
	/** Latitude and longitude of the device's location fix; the stand-in servers' seeds lie around it. */
	public static final double LATITUDE = 51.5074, LONGITUDE = -0.1278;

	// One activity the app started, with the request code it was started for, or -1 when no result
	// was asked.
	private static class Screen {
		final ActivityController<? extends Activity> controller;
		final int requestCode;
		/** The activity the result goes back to: the screen below, or the tab's activity in it that asked. */
		Activity resultTo;
		Screen(ActivityController<? extends Activity> controller, int requestCode) {
			this.controller = controller;
			this.requestCode = requestCode;
		}
		Activity activity() { return controller.get(); }
	}

	private final List<Screen> stack = new ArrayList<Screen>();
	// Kept so that the restart step can start the app the same way again.
	private Intent first;
	/** The last activity started outside the app, and the screen that asked for its result. */
	private Intent outside;
	// Null when no screen waits for an answer from outside the app.
	private Screen asker;
	private int outsideRequestCode;
	// Each dialog is drawn once, the first time it is seen showing.
	private final Set<Dialog> drawnDialogs = new HashSet<Dialog>();
	private int shot;
	private int toasts;

	@Test
	public void run() throws Exception {
		// Removing earlier screens keeps the numbered files limited to this run.
		File[] earlier = new File("target/screens").listFiles();
		for (int i = 0; earlier != null && i < earlier.length; i++) {
			earlier[i].delete();
		}
		Application app = RuntimeEnvironment.getApplication();
		prepareDevice(app);
		startServers(app);
		// -Duser=name:password: the device already holds this sign-in
		String[] user = System.getProperty("user", "").split(":", 2);
		if (user.length == 2) {
			storeSignIn(app, user[0], user[1]);
		}
		String activity = System.getProperty("activity", "");
		String data = System.getProperty("data", "");
		Intent intent;
		if (activity.isEmpty()) {
			intent = launcher(app);
		} else {
			// A named activity gets a VIEW intent only when data is given, otherwise MAIN.
			intent = new Intent(data.isEmpty() ? Intent.ACTION_MAIN : Intent.ACTION_VIEW);
			intent.setClassName(app, activity);
		}
		if (!data.isEmpty()) {
			intent.setData(Uri.parse(data));
		}
		first = intent;
		start(intent, -1);
		settle(8, true);
		// Empty steps, such as one after a trailing ';', are skipped. Each step is followed by up
		// to 5 s of settling.
		for (String step : System.getProperty("input", "").split(";")) {
			if (!step.trim().isEmpty()) {
				perform(step.trim());
				settle(5, true);
			}
		}
	}

	/** The launch intent for the app as a device gives it: its first launcher activity in the manifest's order (Robolectric sorts by name). */
	private static Intent launcher(Application app) throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		Set<String> launchers = new HashSet<String>();
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0)) {
			launchers.add(info.activityInfo.name);
		}
		// The activities array keeps the manifest's order. The first one that is also a launcher
		// wins, and null comes back when there is none.
		for (android.content.pm.ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
			if (launchers.contains(info.name)) {
				return launch.setClassName(app, info.name);
			}
		}
		return null;
	}

	/** The system's user agent, a camera, telephony, a location fix from GPS and the network, Wi-Fi, the permissions granted, and videos that play. */
	public static void prepareDevice(Application app) {
		System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)");
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Camera id 0 faces back, so Camera.open() finds a camera.
		ShadowCamera.addCameraInfo(0, info);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			Location fix = new Location(provider);
			fix.setLatitude(LATITUDE);
			fix.setLongitude(LONGITUDE);
			fix.setAccuracy(5);
			fix.setTime(System.currentTimeMillis());
			// Both times are now, so the fix looks fresh to an app that checks its age.
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(locations).setProviderEnabled(provider, true);
			shadowOf(locations).setLastKnownLocation(provider, fix);
		}
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		// the system's word that Wi-Fi is up, as the app's connectivity receiver hears it
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		// Every data source reports a 1500 ms duration and prepares without delay.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1500, 0));
	}

	/** The AR kit on a fresh device with its stand-in server; the syncs, one per process, drop the instance an earlier test's app made. */
	public static RentatixServer startArKit(Application app) throws Exception {
		prepareDevice(app);
		for (Class<?> sync : new Class<?>[] {TrackerAndHappeningDownloader.class, ChannelSync.class}) {
			ReflectionHelpers.setStaticField(sync, "downloader", null);
		}
		return RentatixServer.start(app);
	}

	/** The AR kit's sign-in the device already holds, where the app keeps it (SessionManager's preferences). */
	public static void storeSignIn(Application app, String name, String password) {
		app.getSharedPreferences("Rentatix", Context.MODE_PRIVATE).edit().putString("UserName", name).putString("Password", password).commit();
	}

	/** Signs the AR kit's session in (the stored user, else a new guest) and waits until it has. */
	public static DataManager signIn() throws InterruptedException {
		DataManager data = AppContext.getAppContext().getDataManager();
		final boolean[] signedIn = {false};
		data.registerSessionEventsListener(new SessionManagerLogonEvents() {
			public void logonSucceeded() { signedIn[0] = true; }
			public void logonFailed(int messageId) { }
			public void loggedOff() { }
		});
		data.attemptLogin();
		// logonFailed doesn't end the wait early, so a failed sign-in ends in the 40 s timeout.
		waitFor(() -> signedIn[0]);
		return data;
	}

	/** Runs the main looper, its clock 50 ms on each round, until done holds; fails after 40 s of real time. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 40000;
		while (!done.getAsBoolean()) {
			Assert.assertTrue("timed out", System.currentTimeMillis() < end);
			// idleFor moves the looper clock 50 ms per round. The sleep gives background threads,
			// such as HTTP calls, real time to run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	/** The camera the app holds shows a checkered picture and answers its focus requests, as a device's would. */
	public static void feedCamera() throws Exception {
		java.lang.reflect.Field held = com.rentatix.rentatix.trackingar.CameraHandler.class.getDeclaredField("camera");
		held.setAccessible(true);
		// A static field, null while the app holds no camera, in which case nothing is fed.
		Camera camera = (Camera) held.get(null);
		if (camera == null) {
			return;
		}
		if (shadowOf(camera).hasRequestedAutoFocus()) {
			shadowOf(camera).invokeAutoFocusCallback(true, camera);
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A YUV 4:2:0 frame holds width*height luma bytes plus half as many for chroma; 640x480
		// gives 460800 bytes. The chroma is left at zero.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int i = 0; i < size.width * size.height; i++) {
			// Squares of 40 pixels alternate between luma 60 and 200.
			frame[i] = (byte) (((i % size.width) / 40 + (i / size.width) / 40) % 2 == 0 ? 60 : 200);
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}

	/** The device's media store: a content URI whose row names the file (its path and orientation), as the gallery hands back a pick. */
	public static Uri gallery(final File file) {
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
				MatrixCursor row = new MatrixCursor(new String[] {"_data", "orientation"});
				// Every query answers one row: the path carried in the URI, with orientation 0.
				row.addRow(new Object[] {uri.getQueryParameter("path"), 0});
				return row;
			}
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
		// The file's path rides in a query parameter so the provider above can hand it back.
		return Uri.parse("content://media/external/1").buildUpon().appendQueryParameter("path", file.getAbsolutePath()).build();
	}

	/** Starts each stand-in server on 127.0.0.1 and points the app's settings at it. */
	public static void startServers(Application app) throws Exception {
		RentatixServer.start(app);
		com.selteria.server.SearchServer.start(app);
		com.selteria.server.LogodriveServer.start(app);
	}

	/** Creates and sizes the surface of each laid-out SurfaceView under root, once, as a device does. */
	public static void sizeSurfaces(View root) {
		// add is true only the first time, so each view gets its callbacks once. A view with zero
		// width waits until it is laid out.
		if (root instanceof SurfaceView && root.getWidth() > 0 && sizedSurfaces.add(root)) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) root).getFakeSurfaceHolder();
			// Calls a copy of the list, so a callback that adds or removes callbacks doesn't
			// disturb the loop.
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
				callback.surfaceCreated(holder);
			}
			holder.emitSurfaceChanged(0, root.getWidth(), root.getHeight());
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			sizeSurfaces(((ViewGroup) root).getChildAt(i));
		}
	}

	private static final Set<View> sizedSurfaces = new HashSet<View>();

	private void start(Intent intent, int requestCode) throws Exception {
		ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		String name = resolved == null || resolved.activityInfo == null ? null : resolved.activityInfo.name;
		// An explicit intent that resolves to nothing is dropped. An implicit one goes on and
		// counts as started outside the app.
		if (name == null && intent.getComponent() != null) {
			// a device refuses an activity that its manifest doesn't declare
			System.out.println("== not declared in the manifest: " + intent.getComponent().getClassName());
			return;
		}
		Class<?> type = null;
		try {
			type = name == null ? null : Class.forName(name);
		} catch (ClassNotFoundException e) {
			type = null;
		}
		// A class that can't be loaded, or isn't an Activity, counts as another app.
		if (type == null || !Activity.class.isAssignableFrom(type)) {
			System.out.println("== started outside the app: " + intent + (intent.getData() == null ? "" : " data " + intent.getDataString())
					+ (intent.getExtras() == null ? "" : " extras " + extras(intent)));
			outside = intent;
			// Only a request for a result made while a screen is shown makes that screen the
			// asker. A plain start leaves asker null.
			asker = requestCode >= 0 && !stack.isEmpty() ? stack.get(stack.size() - 1) : null;
			if (asker != null) {
				outsideRequestCode = requestCode;
				// The asking screen stops, as when another app covers it.
				asker.controller.pause().stop();
				if (Intent.ACTION_PICK.equals(intent.getAction())) {
					// A PICK is answered at once with a 320x240 blue PNG. A video type only
					// changes the file name to clip.mp4.
					File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), intent.getType().startsWith("video") ? "clip.mp4" : "photo.png");
					try (FileOutputStream out = new FileOutputStream(picked)) {
						Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
						photo.eraseColor(0xff3366cc);
						photo.compress(Bitmap.CompressFormat.PNG, 100, out);
					}
					System.out.println("== the gallery answers " + picked);
					deliver(Activity.RESULT_OK, new Intent().setData(gallery(picked)));
				}
			}
			return;
		}
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).controller.pause().stop();
		}
		@SuppressWarnings("unchecked")
		ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) type, intent);
		stack.add(new Screen(controller, requestCode));
		System.out.println("== start " + type.getSimpleName());
		// setup takes the activity through create, start and resume until it is visible.
		controller.setup();
	}

	/** An intent's extras whole, each key=value (arrays listed). */
	private static String extras(Intent intent) {
		StringBuilder all = new StringBuilder("{");
		for (String key : intent.getExtras().keySet()) {
			Object value = intent.getExtras().get(key);
			// Object arrays are listed element by element. Other values print with their own
			// toString.
			all.append(all.length() > 1 ? ", " : "").append(key).append('=').append(value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
		}
		return all.append('}').toString();
	}

	private static final Map<View, String> preparedVideos = new WeakHashMap<View, String>();

	/**
	 * Robolectric's VideoView only records its state: the device prepares each shown video given a URI, once, with a
	 * player of a 480x320 frame, and plays a started one to its end (1.5 s).
	 */
	public static void playVideos(View view) throws Exception {
		if (view instanceof android.widget.VideoView) {
			ShadowVideoView video = shadowOf((android.widget.VideoView) view);
			String uri = video.getVideoURIString() != null ? video.getVideoURIString() : video.getVideoPath();
			// put returns the previous URI, so an unchanged URI means already prepared, while a
			// new URI on the same view prepares again. The weak map lets views of destroyed
			// screens drop out.
			if (uri == null || !view.isShown() || uri.equals(preparedVideos.put(view, uri))) {
				return;
			}
			System.out.println("== video " + uri);
			android.media.MediaPlayer player = new android.media.MediaPlayer() {
				public int getVideoWidth() { return 480; }
				public int getVideoHeight() { return 320; }
			};
			player.setDataSource(uri);
			player.prepare();
			if (video.getOnPreparedListener() != null) {
				video.getOnPreparedListener().onPrepared(player);
			}
			final android.media.MediaPlayer.OnCompletionListener done = video.getOnCompletionListener();
			if (done != null && ((android.widget.VideoView) view).isPlaying()) {
				// The completion is posted 1500 ms ahead on the looper clock, which settle's
				// idleFor calls move forward.
				new android.os.Handler(Looper.getMainLooper()).postDelayed(() -> done.onCompletion(player), 1500);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				playVideos(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** Runs the main looper for the given seconds of real time (or until the screens are quiet), following the activities the app starts. */
	private void settle(int seconds, boolean untilQuiet) throws Exception {
		// With untilQuiet the loop stops once 1.5 s pass with no screen change and the looper is
		// idle. wait steps always run the full seconds.
		long end = System.currentTimeMillis() + seconds * 1000L;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			feedCamera();
			if (!stack.isEmpty()) {
				sizeSurfaces(stack.get(stack.size() - 1).activity().getWindow().getDecorView());
				playVideos(stack.get(stack.size() - 1).activity().getWindow().getDecorView());
			}
			Thread.sleep(50);
			if (follow()) {
				quietSince = System.currentTimeMillis();
			} else if (untilQuiet && System.currentTimeMillis() - quietSince > 1500 && shadowOf(Looper.getMainLooper()).isIdle()) {
				break;
			}
		}
		show();
	}

	/** Starts what the top activity asked for and closes what finished; true when the screen changed. */
	private boolean follow() throws Exception {
		boolean changed = false;
		Application app = RuntimeEnvironment.getApplication();
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			int requestCode = -1;
			Activity resultTo = null;
			if (!stack.isEmpty()) {
				Activity asking = stack.get(stack.size() - 1).activity();
				// The tab's current activity is checked before its host, so a tab that asked gets
				// the result. The first match is kept.
				for (Activity candidate : new Activity[] {asking instanceof android.app.ActivityGroup ? ((android.app.ActivityGroup) asking).getCurrentActivity() : null, asking}) {
					ShadowActivity.IntentForResult forResult = candidate == null ? null : shadowOf(candidate).peekNextStartedActivityForResult();
					// filterEquals compares action, data, type, class, package and categories, but
					// not extras.
					if (resultTo == null && forResult != null && forResult.intent.filterEquals(next)) {
						requestCode = shadowOf(candidate).getNextStartedActivityForResult().requestCode;
						resultTo = candidate;
					}
				}
			}
			// The screen is drawn before the new one covers it.
			show();
			int screens = stack.size();
			start(next, requestCode);
			// The stack grows only when an app activity was pushed. Starts outside the app and
			// undeclared activities leave it unchanged.
			if (stack.size() > screens) {
				stack.get(stack.size() - 1).resultTo = resultTo;
			}
			changed = true;
		}
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			System.out.println("== service started: " + service);
		}
		// Goes from the top down, so removing index i doesn't shift the screens still to check.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen screen = stack.get(i);
			if (screen.activity() instanceof android.app.ActivityGroup) {
				// a tab's activity that finishes takes its tab host with it
				Activity tab = ((android.app.ActivityGroup) screen.activity()).getCurrentActivity();
				if (tab != null && tab.isFinishing()) {
					screen.activity().finish();
				}
			}
			if (!screen.activity().isFinishing()) {
				continue;
			}
			show();
			ShadowActivity finished = shadowOf(screen.activity());
			// Decided before removal, because the remove changes the stack's size.
			boolean top = i == stack.size() - 1;
			screen.controller.pause().stop().destroy();
			stack.remove(i);
			System.out.println("== finish " + screen.activity().getClass().getSimpleName() + " result " + finished.getResultCode());
			// The bottom screen, and screens started without a request code, send no result.
			if (i > 0 && screen.requestCode >= 0) {
				shadowOf(screen.resultTo).callOnActivityResult(screen.requestCode, finished.getResultCode(),
						finished.getResultIntent());
			}
			// Only a finishing top screen brings the one below back to the front.
			if (top && !stack.isEmpty()) {
				stack.get(stack.size() - 1).controller.restart().resume();
			}
			changed = true;
		}
		return changed;
	}

	private void perform(String step) throws Exception {
		System.out.println("== input " + step);
		Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (step.equals("back")) {
			Dialog dialog = showingDialog();
			if (dialog != null) {
				dialog.onBackPressed();
			} else if (top != null) {
				top.activity().onBackPressed();
			}
		} else if (step.startsWith("wait:")) {
			settle(Integer.parseInt(step.substring(5)), false);
		} else if (step.startsWith("click:") || step.startsWith("longclick:")) {
			String name = step.substring(step.indexOf(':') + 1);
			View view = find(name);
			if (view == null) {
				System.out.println("== no view " + name);
			} else {
				// the touch goes to the first clickable view under the finger, else to the list row it is in, as on a device
				while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
					view = (View) view.getParent();
				}
				if (!view.isEnabled()) {
					// a finger can't press a disabled control
					System.out.println("== disabled " + name);
				} else if (step.startsWith("longclick:")) {
					view.performLongClick();
				} else if (view.isClickable() || !clickInList(view)) {
					view.performClick();
				}
			}
		} else if (step.startsWith("type:") || step.startsWith("enter:")) {
			String[] parts = step.substring(step.indexOf(':') + 1).split("=", 2);
			View view = find(parts[0]);
			if (view instanceof ViewGroup) {
				// An id naming a group means its first EditText.
				view = findFirst(view, v -> v instanceof EditText);
			}
			if (step.startsWith("enter:") && view instanceof TextView) {
				((TextView) view).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
				return;
			}
			// The text is whatever follows the first '=': "type:q=a=b" sets "a=b", and no '='
			// clears the field.
			if (view instanceof TextView) {
				((TextView) view).setText(parts.length > 1 ? parts[1] : "");
			} else {
				System.out.println("== no text field " + parts[0]);
			}
		} else if (step.startsWith("tap:") || step.startsWith("hold:")) {
			touch(step.substring(step.indexOf(':') + 1), step.startsWith("hold:"));
		} else if (step.startsWith("answer:")) {
			answer(step.substring(7));
		} else if (step.startsWith("menu:")) {
			// the Menu key opens the top screen's options menu; the finger chooses the item with this title
			RoboMenu menu = new RoboMenu(top.activity());
			// An item is found only when both create and prepare return true, as a device shows
			// the menu only then.
			RoboMenuItem item = top.activity().onCreateOptionsMenu(menu) && top.activity().onPrepareOptionsMenu(menu) ? menu.findMenuItem(step.substring(5)) : null;
			// The item's click listener runs first. onMenuItemSelected runs only when there is
			// none or it returns false.
			MenuItem.OnMenuItemClickListener listener = item == null ? null : ReflectionHelpers.getField(item, "menuItemClickListener");
			if (item == null) {
				System.out.println("== no menu item " + step.substring(5));
			} else if (listener == null || !listener.onMenuItemClick(item)) {
				top.activity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			}
		} else if (step.startsWith("swipe:")) {
			swipe(step.substring(6));
		} else if (step.equals("restart")) {
			// The user closes every screen and opens the app again; the process and its data stay.
			for (int i = stack.size() - 1; i >= 0; i--) {
				stack.get(i).activity().finish();
				// Closes the top screen first, then the ones below.
				stack.get(i).controller.pause().stop().destroy();
			}
			stack.clear();
			// The same intent as the first start, so any -Ddata is delivered again.
			start(first, -1);
		} else if (step.startsWith("link:")) {
			// Robolectric's WebView renders no page, so a tapped link is handed to the top WebView's client.
			WebView web = (WebView) findFirst(top.activity().getWindow().getDecorView(), v -> v instanceof WebView && v.isShown());
			String url = java.net.URI.create(web.getUrl()).resolve(step.substring(5)).toString();
			WebViewClient client = shadowOf(web).getWebViewClient();
			// The URL is loaded only when the client doesn't take it.
			if (client == null || !client.shouldOverrideUrlLoading(web, url)) {
				web.loadUrl(url);
			}
		} else {
			System.out.println("== unknown step " + step);
		}
	}

	/** A tap on a list row goes to the list, as a touch does. */
	private static boolean clickInList(View view) {
		for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
			if (row.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) row.getParent();
				int position = list.getPositionForView(row);
				return list.performItemClick(row, position, list.getItemIdAtPosition(position));
			}
		}
		return false;
	}

	/** A finger down and up at x,y inside the view (its middle if not given); held 600 ms for a long press. */
	private void touch(String target, boolean hold) throws Exception {
		String[] parts = target.split("@", 2);
		View view = find(parts[0]);
		if (view == null) {
			System.out.println("== no view " + parts[0]);
			return;
		}
		// Coordinates are in the view's own pixels.
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		if (parts.length > 1) {
			x = Float.parseFloat(parts[1].split(",")[0]);
			y = Float.parseFloat(parts[1].split(",")[1]);
		}
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		if (hold) {
			// Both real time and the looper clock pass 600 ms, beyond the long-press timeout.
			Thread.sleep(600);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A quick horizontal drag across the view's middle, from x1 to x2 in 100 ms: swipe:<id name>@x1,x2. */
	private void swipe(String target) {
		String[] parts = target.split("@", 2);
		View view = find(parts[0]);
		if (view == null || parts.length < 2) {
			System.out.println("== no view " + parts[0]);
			return;
		}
		float x1 = Float.parseFloat(parts[1].split(",")[0]), x2 = Float.parseFloat(parts[1].split(",")[1]), y = view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y, 0));
		for (int i = 1; i <= 5; i++) {
			// Five events 20 ms apart. From 300 to 50 the moves land at 250, 200, 150 and 100,
			// then UP at 50.
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, i < 5 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x1 + (x2 - x1) * i / 5, y, 0));
		}
	}

	/** The last activity started outside the app answers the screen that asked: answer:<resultCode>[:<extra>=<value>,...]. */
	private void answer(String answer) throws Exception {
		if (asker == null) {
			System.out.println("== no screen waits for an answer");
			return;
		}
		String[] parts = answer.split(":", 2);
		Intent data = new Intent();
		// "answer:-1:code=7,name=x" gives result -1 with two string extras. Every extra value is a
		// string, and a pair without '=' gets an empty string.
		for (String extra : parts.length > 1 ? parts[1].split(",") : new String[0]) {
			String[] pair = extra.split("=", 2);
			data.putExtra(pair[0], pair.length > 1 ? pair[1] : "");
		}
		System.out.println("== answer to " + outside + ": " + parts[0] + " " + data.getExtras());
		deliver(Integer.parseInt(parts[0]), data);
	}

	/** The screen that asked another app gets its answer and comes back to the front. */
	private void deliver(int resultCode, Intent data) {
		shadowOf(asker.activity()).callOnActivityResult(outsideRequestCode, resultCode, data);
		asker.controller.restart().resume();
		// Cleared, so a second answer finds no screen waiting.
		asker = null;
	}

	private Dialog showingDialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Activity owner = dialogs.get(i).getOwnerActivity();
			// Checks newest first. Dialogs whose activity is destroyed are skipped.
			if (dialogs.get(i).isShowing() && (owner == null || !owner.isDestroyed())) {
				return dialogs.get(i);
			}
		}
		return null;
	}

	/** The view with this id name (the app's or android's) or this text, in the showing dialog first, else the top screen. */
	private View find(String name) {
		Dialog dialog = showingDialog();
		List<View> roots = new ArrayList<View>();
		if (dialog != null) {
			roots.add(dialog.getWindow().getDecorView());
		}
		if (!stack.isEmpty()) {
			roots.add(stack.get(stack.size() - 1).activity().getWindow().getDecorView());
		}
		Context context = RuntimeEnvironment.getApplication();
		// Looks up the app's id first, then android's. When both give 0, the name matches by text
		// only.
		int own = context.getResources().getIdentifier(name, "id", context.getPackageName());
		final int id = own != 0 ? own : context.getResources().getIdentifier(name, "id", "android");
		for (View root : roots) {
			// A shown view wins over hidden ones with the same id. The findViewById fallback may
			// return a hidden one.
			View found = id == 0 ? null : findFirst(root, view -> view.getId() == id && view.isShown());
			if (found == null && id != 0) {
				found = root.findViewById(id);
			}
			if (found == null) {
				// contentEquals matches the whole text, exactly and case-sensitively.
				found = findFirst(root, view -> view instanceof TextView && view.isShown() && name.contentEquals(((TextView) view).getText()));
			}
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The first view under view, itself included, that matches, also inside the windows a screen holds (a tab's activity), which findViewById skips. */
	public static View findFirst(View view, Predicate<View> match) {
		if (match.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findFirst(group.getChildAt(i), match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Writes the top screen, and any dialog not yet drawn, as PNG and prints their visible views. */
	private void show() throws Exception {
		// a notice shown as a toast (drawn by the system, not in the screen's PNG)
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("== toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		}
		if (stack.isEmpty()) {
			return;
		}
		Activity activity = stack.get(stack.size() - 1).activity();
		String name = activity.getClass().getSimpleName();
		draw(activity.getWindow().getDecorView(), name);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && drawnDialogs.add(dialog)) {
				draw(dialog.getWindow().getDecorView(), name + "-dialog");
			}
		}
	}

	private void draw(View root, String name) throws Exception {
		int width = root.getWidth(), height = root.getHeight();
		// a screen not laid out yet, or changed since (a list's data), is laid out as the device would before drawing
		if (width == 0 || height == 0 || root.isLayoutRequested()) {
			width = width == 0 ? root.getResources().getDisplayMetrics().widthPixels : width;
			height = height == 0 ? root.getResources().getDisplayMetrics().heightPixels : height;
			root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
			root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
			width = root.getMeasuredWidth();
			height = Math.max(1, root.getMeasuredHeight());
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		drawFrames(root, canvas);
		File dir = new File("target/screens");
		dir.mkdirs();
		// "%02d" turns shot 1 into 01-Name.png. From 100 on, the number has three digits.
		File file = new File(dir, String.format("%02d-%s.png", ++shot, name));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen " + file);
		print(root, "  ");
	}

	/** A device shows each surface's last posted frame in the surface view's place. */
	private static void drawFrames(View view, Canvas canvas) {
		Object shadow = view instanceof SurfaceView ? org.robolectric.shadow.api.Shadow.extract(view) : null;
		if (shadow instanceof DeviceSurfaceView && view.isShown() && ((DeviceSurfaceView) shadow).frame() != null) {
			int[] at = new int[2];
			view.getLocationInWindow(at);
			// Window coordinates match the decor view's canvas, so the frame lands where the
			// surface view is.
			canvas.drawBitmap(((DeviceSurfaceView) shadow).frame(), at[0], at[1], null);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			drawFrames(((ViewGroup) view).getChildAt(i), canvas);
		}
	}

	private static void print(View view, String indent) {
		// Invisible and gone views are left out together with their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent);
		// Ids from 1 to 0xffffff carry no package byte and so have no resource name; they print as
		// numbers. Other ids print by name, or by number when the resources don't know them.
		if (view.getId() > 0 && view.getId() <= 0xffffff) {
			line.append('#').append(view.getId()).append(' ');
		} else if (view.getId() != View.NO_ID && view.getId() > 0) {
			try {
				line.append(view.getResources().getResourceEntryName(view.getId())).append(' ');
			} catch (RuntimeException e) {
				line.append('#').append(view.getId()).append(' ');
			}
		}
		line.append(view.getClass().getSimpleName());
		if (view instanceof WebView && ((WebView) view).getUrl() != null) {
			line.append(' ').append(((WebView) view).getUrl());
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
