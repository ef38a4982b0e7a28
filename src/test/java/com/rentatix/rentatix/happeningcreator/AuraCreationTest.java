/*
 * Drives the aura-creation screens under Robolectric as the signed-in "rentatix" user, against the
 * server object that setUp starts and tearDown stops; tests read its worlds, augmentations, links
 * and files maps back. Most tests first call picture, which feeds a synthetic frame to the tracker
 * and puts the cropped world image into the NewAuraDTO singleton, which the screens then read and
 * extend. setUp destroys that singleton so each test starts from an empty draft. Screen hand-offs
 * are checked through the next started intent, results are delivered by hand with fixed request
 * codes, and server-bound steps are awaited with waitFor before asserting.
 */
package com.rentatix.rentatix.happeningcreator;

import static com.drareno.sapp.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.app.ListActivity;
import android.app.SearchManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.widget.ListAdapter;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drareno.sapp.AppStart;
import com.rentatix.rentatix.LatLong;
import com.rentatix.rentatix.LoginActivity;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.application.TrackerAndHappeningDownloader;
import com.rentatix.rentatix.channellist.RegisterActivity;
import com.rentatix.rentatix.data.CroppedPhotoUpload;
import com.rentatix.rentatix.data.DataManager;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.interfaces.DataManagerCallback;
import com.rentatix.rentatix.interfaces.DownloadObserverCallback;
import com.rentatix.rentatix.interfaces.TrackerInterface;
import com.rentatix.rentatix.trackingar.TrackingActivity;
import com.rentatix.server.RentatixServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Creating an aura, step by step, as the seed's registered user against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AuraCreationTest {
	private Application app;
	/**
	 * Started fresh in setUp and stopped in tearDown, so records made by one test do not reach the
	 * next.
	 */
	private RentatixServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = AppStart.startArKit(app);
		// The seed credentials are stored before AppContext.init and signIn run, the state that
		// the guest test undoes by removing the same preferences and initialising again.
		AppStart.storeSignIn(app, "rentatix", "rentatix-seed");
		AppContext.init(app);
		AppStart.signIn();
		// Clears any aura left by an earlier test, since NewAuraDTO is a process-wide singleton.
		NewAuraDTO.destroySingleton();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The picture the main screen takes: the camera's frame through the tracker, cropped. */
	private static void picture(int brightness) throws Exception {
		TrackerInterface tracker = AppContext.getAppContext().getTracker();
		// Asks the tracker to keep the frames it is given, so that getFrameRGB below has a frame
		// to return.
		tracker.setAlwaysStoreFrames(true);
		// The buffer is 640*480*3/2 = 460800 bytes, but the loop writes only the first 640*480 =
		// 307200, leaving the rest zero.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		for (int i = 0; i < 640 * 480; i++) {
			// A negative brightness draws horizontal bands: i / 640 is the row, and / 40 % 2
			// alternates every 40 rows, so rows 0 to 39 are 0, rows 40 to 79 are 200, and so on.
			// Any other value, such as 128, gives a flat frame.
			frame[i] = (byte) (brightness < 0 ? (i / 640 / 40 % 2) * 200 : brightness);
		}
		tracker.useImage(frame, false, false);
		NewAuraDTO.getDTO().setAnywhere(true);
		// The crop rectangle covers the whole 640 by 480 frame, and the aura is marked as an
		// anywhere aura before the image is set.
		NewAuraDTO.getDTO().setWorldImage(new CroppedPhotoUpload("image", "worldImage.jpg", tracker.getFrameRGB(), 0, new Rect(0, 0, 640, 480), false));
	}

	/**
	 * Pops the next started intent, so two calls in a row check two successive launches; it fails
	 * if nothing was started or the component is not the expected class.
	 */
	private static Intent next(Activity activity, Class<?> expected) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * The add button opens the anywhere container. The camera is fed both before and after the
	 * shutter click, after which the DTO holds the taken image with the anywhere flag, the
	 * container is hidden and the content chooser is launched.
	 */
	@Test
	public void thePictureOnTheMainScreenGoesOnToChoosingTheContent() throws Exception {
		ActivityController<TrackingActivity> main = Robolectric.buildActivity(TrackingActivity.class).setup();
		main.get().findViewById(R.id.rentatix_add_happening).performClick();
		assertTrue(main.get().findViewById(R.id.rentatix_anywhereUIContainer).isShown());
		AppStart.feedCamera();
		main.get().findViewById(R.id.rentatix_ImageView_Header2_Camera).performClick();
		AppStart.feedCamera();
		assertNotNull(NewAuraDTO.getDTO().getWorldImage());
		assertTrue(NewAuraDTO.getDTO().isAnywhere());
		assertFalse(main.get().findViewById(R.id.rentatix_anywhereUIContainer).isShown());
		next(main.get(), SelectAugmentationActivity.class);
	}

	@Test
	public void aHappeningNeedsAGoodLocationFix() throws Exception {
		ActivityController<TrackingActivity> main = Robolectric.buildActivity(TrackingActivity.class).setup();
		main.get().findViewById(R.id.rentatix_add_happening).performClick();
		SeekBar type = (SeekBar) main.get().findViewById(R.id.rentatix_type_slider);
		// Asserting 47 for max minus one pins the slider's maximum at 48.
		type.setProgress(type.getMax() - 1);
		assertEquals(47, type.getProgress());
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With both the GPS and network providers off, no location fix can be had.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// Moving to 3 and back to the last-but-one stop repeats the selection with the providers
		// now off, and that repeat is what shows the no-location dialog read below.
		type.setProgress(3);
		type.setProgress(type.getMax() - 1);
		assertEquals(app.getString(R.string.rentatix_noLocationError),
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		// Dismissed so that the dialog does not stay showing.
		ShadowDialog.getLatestDialog().dismiss();
	}

	/** Shows the list's last row, the loading row, as scrolling to it does: the adapter fetches the next page. */
	private static void scrollToEnd(ListActivity screen) {
		ListAdapter adapter = screen.getListAdapter();
		// Position getCount() - 1 is the loading row; building its view with no convertView is
		// what makes the adapter fetch.
		adapter.getView(adapter.getCount() - 1, null, screen.getListView());
	}

	private ActivityController<SelectAugmentationActivity> selectAfterPicture(int brightness) throws Exception {
		// The picture is taken first so that the DTO already holds the world image when the screen
		// is set up.
		picture(brightness);
		return Robolectric.buildActivity(SelectAugmentationActivity.class).setup();
	}

	private static String message(android.app.Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void theLibrarySearchIsPagedAndAPickRegistersThePicturesWorld() throws Exception {
		// Uses the banded picture, which, unlike a flat one, registers as a world that does not
		// fail.
		ActivityController<SelectAugmentationActivity> select = selectAfterPicture(-1);
		ListAdapter library = select.get().getListAdapter();
		scrollToEnd(select.get());
		// Row 9 becoming enabled means a first page of 10 results has arrived, and the count of 11
		// is those 10 plus the loading row.
		waitFor(() -> library.isEnabled(9));
		assertEquals(11, library.getCount());
		scrollToEnd(select.get());
		// the last page is short: no loading row follows it, and the library's 17 media have all come
		waitFor(() -> library.getCount() > 11 && library.isEnabled(library.getCount() - 1));
		// Collecting uids into a set counts distinct media, so any row shown twice across pages
		// would not inflate the count of 17.
		java.util.Set<String> found = new java.util.HashSet<String>();
		for (int i = 0; i < library.getCount(); i++) {
			found.add(((AugmentationDTO) library.getItem(i)).getUid());
		}
		assertEquals(17, found.size());
		// The last assertion of this test ties list position 1 to adapter item 0.
		select.get().getListView().performItemClick(null, 1, 0);
		waitFor(() -> shadowOf(select.get()).peekNextStartedActivity() != null);
		next(select.get(), AddNameAndChannelActivity.class);
		// Picking the content registers the world under the DTO's world id, owned by the signed-in
		// user and not failed.
		RentatixServer.World world = server.worlds.get(NewAuraDTO.getDTO().getWorldID());
		assertEquals("rentatix", world.creator.username);
		assertFalse(world.failed);
		assertEquals(((AugmentationDTO) library.getItem(0)).getUid(), NewAuraDTO.getDTO().getAugmentation().getUid());
	}

	@Test
	public void aVideoFromTheVideoSearchBecomesAUrlAugmentation() throws Exception {
		ActivityController<SelectAugmentationActivity> select = selectAfterPicture(-1);
		((TextView) select.get().findViewById(R.id.rentatix_searchForAuraText)).setText("band");
		// The typed query "band" is read when the video-search button is clicked.
		select.get().findViewById(R.id.rentatix_blinkxButton).performClick();
		scrollToEnd(select.get());
		// Enabling of row 0 marks the first result as loaded.
		waitFor(() -> select.get().getListAdapter().isEnabled(0));
		select.get().getListView().performItemClick(null, 1, 0);
		waitFor(() -> shadowOf(select.get()).peekNextStartedActivity() != null);
		next(select.get(), AddNameAndChannelActivity.class);
		// The chosen video is stored on the server as an augmentation carrying the video's URL and
		// its name.
		RentatixServer.Augmentation aug = server.augmentations.get(NewAuraDTO.getDTO().getAugmentation().getUid());
		assertEquals("http://videos.example/street-band.mp4", aug.url);
		assertEquals("Street band", aug.name);
	}

	private Intent pick(ActivityController<SelectAugmentationActivity> select, int button) {
		// The button opens a dialog whose photo or video button starts an ACTION_PICK intent; the
		// tests then answer that intent through receiveResult.
		select.get().findViewById(R.id.rentatix_androidButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		Intent pick = shadowOf(select.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		return pick;
	}

	@Test
	public void aPhotoFromTheGalleryIsUploaded() throws Exception {
		ActivityController<SelectAugmentationActivity> select = selectAfterPicture(-1);
		Intent pick = pick(select, R.id.rentatix_photoChosenButton);
		File photo = new File(app.getCacheDir(), "holiday.png");
		// A 64 by 48 opaque bitmap in a single colour, written as a PNG at quality 100.
		Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		image.eraseColor(0xffcc3366);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// AppStart.gallery turns the file into the data URI that a gallery pick would return.
		shadowOf(select.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(AppStart.gallery(photo)));
		waitFor(() -> shadowOf(select.get()).peekNextStartedActivity() != null);
		next(select.get(), AddNameAndChannelActivity.class);
		String id = NewAuraDTO.getDTO().getAugmentation().getUid();
		assertEquals("Image", server.augmentations.get(id).type);
		// The server's copy decodes to 64 / 4 = 16 pixels wide, so the photo is uploaded at a
		// quarter of its width.
		assertEquals(64 / 4, BitmapFactory.decodeByteArray(server.files.get(id), 0, server.files.get(id).length).getWidth());
	}

	@Test
	public void aGalleryVideoTooLargeOrOfAnotherTypeIsRefusedElseGetsAPlaceholder() throws Exception {
		ActivityController<SelectAugmentationActivity> select = selectAfterPicture(-1);
		File big = new File(app.getCacheDir(), "big.mp4"), avi = new File(app.getCacheDir(), "clip.avi"), clip = new File(app.getCacheDir(), "clip.mp4");
		try (RandomAccessFile out = new RandomAccessFile(big, "rw")) {
			// Only the file length is set, 11 * 1024 * 1024 = 11534336 bytes, and that length
			// alone gets the file refused as too large.
			out.setLength(11 * 1024 * 1024);
		}
		try (FileOutputStream out = new FileOutputStream(avi); FileOutputStream out2 = new FileOutputStream(clip)) {
			out.write(new byte[] {1, 2, 3});
			out2.write(new byte[] {4, 5, 6});
		}
		shadowOf(select.get()).receiveResult(pick(select, R.id.rentatix_videoChosenButton), Activity.RESULT_OK, new Intent().setData(AppStart.gallery(big)));
		assertEquals(app.getString(R.string.rentatix_anywhereUploadTooLarge), message(ShadowDialog.getLatestDialog()));
		shadowOf(select.get()).receiveResult(pick(select, R.id.rentatix_videoChosenButton), Activity.RESULT_OK, new Intent().setData(AppStart.gallery(avi)));
		assertEquals(app.getString(R.string.rentatix_unsupportedVideoFormat), message(ShadowDialog.getLatestDialog()));
		// Neither refused file leads to a placeholder request.
		assertEquals(0, server.requests("/phone/addPlaceholderAugmentation"));
		shadowOf(select.get()).receiveResult(pick(select, R.id.rentatix_videoChosenButton), Activity.RESULT_OK, new Intent().setData(AppStart.gallery(clip)));
		waitFor(() -> shadowOf(select.get()).peekNextStartedActivity() != null);
		next(select.get(), AddNameAndChannelActivity.class);
		RentatixServer.Augmentation aug = server.augmentations.get(NewAuraDTO.getDTO().getAugmentation().getUid());
		// The accepted 3-byte clip is registered as a placeholder augmentation of type Video.
		assertTrue(aug.placeholder);
		assertEquals("Video", aug.type);
	}

	@Test
	public void namingAndPositioningMakeTheAuraThatTheSyncBringsBackToTheMainScreen() throws Exception {
		ActivityController<TrackingActivity> main = Robolectric.buildActivity(TrackingActivity.class).setup();
		picture(-1);
		// The augmentation is picked straight from the server's records and set on the DTO, so the
		// content chooser is skipped.
		RentatixServer.Augmentation star = server.augmentations.values().stream().filter(a -> a.name.equals("Yellow star")).findFirst().get();
		NewAuraDTO.getDTO().setAugmentation(new AugmentationDTO(star.name, null, star.id, null, null, star.type));
		// The selection screen is built before the world is added because it later receives the
		// request-code-3 result that triggers the create.
		ActivityController<SelectAugmentationActivity> select = Robolectric.buildActivity(SelectAugmentationActivity.class).setup();
		addWorld();

		ActivityController<AddNameAndChannelActivity> name = Robolectric.buildActivity(AddNameAndChannelActivity.class).setup();
		TextView title = (TextView) name.get().findViewById(R.id.rentatix_newAuraTitle);
		waitFor(() -> title.getText().length() > 0);
		// The naming screen fills in the default title "rentatix 1" once it loads.
		assertEquals("rentatix 1", title.getText().toString());
		title.setText("");
		// An empty title disables the done button; a non-empty one enables it again.
		assertFalse(name.get().findViewById(R.id.rentatix_doneNamingButton).isEnabled());
		title.setText("Star on the door");
		name.get().findViewById(R.id.rentatix_doneNamingButton).performClick();
		next(name.get(), PositionAuraActivity.class);

		ActivityController<PositionAuraActivity> position = Robolectric.buildActivity(PositionAuraActivity.class).setup();
		// Runs pending main-looper work so the positioning screen is ready before the create
		// button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		position.get().findViewById(R.id.rentatix_createHappeningButton).performClick();
		assertTrue(position.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(position.get()).getResultCode());
		// Request code 5 is the positioning result: POSITION_FAILED is passed on as
		// CREATE_ANYWHERE_FAILED, and RESULT_OK as RESULT_OK.
		shadowOf(name.get()).callOnActivityResult(5, PositionAuraActivity.POSITION_FAILED, null);
		assertEquals(SelectAugmentationActivity.CREATE_ANYWHERE_FAILED, shadowOf(name.get()).getResultCode());
		shadowOf(name.get()).callOnActivityResult(5, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(name.get()).getResultCode());

		// The selection screen sends the create on result code 3, then finishes once the server
		// holds a link with the chosen title.
		shadowOf(select.get()).callOnActivityResult(3, Activity.RESULT_OK, null);
		waitFor(() -> server.links.values().stream().anyMatch(l -> "Star on the door".equals(l.name)));
		waitFor(() -> select.get().isFinishing());
		RentatixServer.Link link = server.links.values().stream().filter(l -> "Star on the door".equals(l.name)).findFirst().get();
		// The link points at the star augmentation and lives in the default channel.
		assertEquals(star, link.aug);
		assertTrue(link.channel.isDefault);
		// Result code 10 on the main screen shows the created toast, and the tracker then holds an
		// augmentation with the new link's id.
		shadowOf(main.get()).callOnActivityResult(10, Activity.RESULT_OK, null);
		waitFor(() -> app.getString(R.string.rentatix_anywhereCreated).equals(ShadowToast.getTextOfLatestToast()));
		TrackerInterface tracker = AppContext.getAppContext().getTracker();
		assertTrue(java.util.Arrays.stream(tracker.getAllAugmentations()).anyMatch(a -> a.getLinkId().equals(link.id)));
	}

	@Test
	public void aCreateThatTheServerRefusesReachesTheMainScreenAsAFailure() throws Exception {
		picture(-1);
		// The id names no augmentation on the server, so the create is refused; the eight-element
		// position array is all zeros.
		NewAuraDTO.getDTO().setAugmentation(new AugmentationDTO("Gone", null, "no-such-augmentation", null, null, "Image"));
		NewAuraDTO.getDTO().setAugmentationPos(new double[8]);
		// Both creation screens are checked, each given the request-code-3 result that starts the
		// create.
		for (Class<? extends Activity> screen : java.util.Arrays.asList(SelectAugmentationActivity.class, AddAuraActivity.class)) {
			ActivityController<? extends Activity> creator = Robolectric.buildActivity(screen).setup();
			shadowOf(creator.get()).callOnActivityResult(3, Activity.RESULT_OK, null);
			waitFor(() -> creator.get().isFinishing());
			// the finished screen goes away, as on a device
			creator.pause().stop().destroy();
			// The result code is read only after the finished screen has been paused, stopped and
			// destroyed.
			assertEquals(SelectAugmentationActivity.CREATE_ANYWHERE_FAILED, shadowOf(creator.get()).getResultCode());
		}
	}

	/** Sends the picture as a new world, as the creation screens do, and keeps its id. */
	private String addWorld() throws Exception {
		// The regex keeps only the uid value from the reply's text, for example {"uid":"w7"}
		// becomes w7. If the job is abandoned, nothing is set and the wait below does not end.
		AppContext.getAppContext().getDataManager().requestAddWorld(new DataManagerCallback() {
			public void JobComplete(DataManagerJob job, Object result) {
				NewAuraDTO.getDTO().setWorldID(result.toString().replaceFirst(".*\"uid\":\"([^\"]*)\".*", "$1"));
			}
			public void JobAbandoned(DataManagerJob job) {
			}
		}, "", null);
		waitFor(() -> NewAuraDTO.getDTO().getWorldID() != null);
		return NewAuraDTO.getDTO().getWorldID();
	}

	@Test
	public void aGuestRegistersBeforeChoosingTheContent() throws Exception {
		// Removes the stored credentials and initialises again, so the login that follows runs
		// without a named user.
		app.getSharedPreferences("Rentatix", 0).edit().remove("UserName").remove("Password").commit();
		AppContext.init(app);
		DataManager data = AppContext.getAppContext().getDataManager();
		data.attemptLogin();
		// Waits until the data manager reports a super-guest user and the server has seen at least
		// one register request.
		waitFor(() -> data.isSuperGuestUser() && server.requests("/phone/register") > 0);
		ActivityController<TrackingActivity> main = Robolectric.buildActivity(TrackingActivity.class).setup();
		main.get().findViewById(R.id.rentatix_add_happening).performClick();
		AppStart.feedCamera();
		main.get().findViewById(R.id.rentatix_ImageView_Header2_Camera).performClick();
		AppStart.feedCamera();
		// Taking the picture as a guest leads to registration rather than to the content chooser,
		// with the flag marking that it came from the tracking screen.
		Intent register = next(main.get(), RegisterActivity.class);
		assertTrue(register.getBooleanExtra(RegisterActivity.IS_FROM_TRACKING, false));
		ActivityController<RegisterActivity> guest = Robolectric.buildActivity(RegisterActivity.class, register).setup();
		guest.get().findViewById(R.id.rentatix_register_button).performClick();
		// A successful login answer lets the register screen go on to the content chooser.
		shadowOf(guest.get()).receiveResult(next(guest.get(), LoginActivity.class), Activity.RESULT_OK, null);
		next(guest.get(), SelectAugmentationActivity.class);
	}

	@Test
	public void aWorldWhosePictureHasNothingToTrackFailsAndTheMainScreenSaysSo() throws Exception {
		Robolectric.buildActivity(TrackingActivity.class).setup();
		// A flat frame of brightness 128 makes a world that the server marks as failed.
		picture(128);
		String world = addWorld();
		assertTrue(server.worlds.get(world).failed);
		// Registering the world id with the aura observer is what brings the failure toast to the
		// main screen.
		AppContext.getAppContext().getAuraObserver().registerId(world, DownloadObserverCallback.ObservableAuraType.TYPE_ANYWHERE);
		waitFor(() -> app.getString(R.string.rentatix_anywhereWorldCreateFailed).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aHappeningsVideoIsUploadedOnceTheSyncHasBroughtItsLink() throws Exception {
		picture(-1);
		NewAuraDTO aura = NewAuraDTO.getDTO();
		// An aura that is not anywhere carries a location, so this creates a happening at a fixed
		// point.
		aura.setAnywhere(false);
		aura.setLocation(new LatLong(AppStart.LATITUDE, AppStart.LONGITUDE));
		String world = addWorld();
		AppContext.getAppContext().getDataManager().requestCreateVideoAugmentation(new DataManagerCallback() {
			public void JobComplete(DataManagerJob job, Object result) {
				// The regex keeps the "_id" value from the reply's text, which becomes the uid of
				// a Video augmentation with an empty name.
				aura.setAugmentation(new AugmentationDTO("", null, result.toString().replaceFirst(".*\"_id\":\"([^\"]*)\".*", "$1"), null, null, "Video"));
			}
			public void JobAbandoned(DataManagerJob job) {
			}
		}, "", null);
		waitFor(() -> aura.getAugmentation() != null);
		String aug = aura.getAugmentation().getUid();
		// The video file is named after the augmentation id and holds 3 bytes, the length checked
		// at the end.
		File video = new File(app.getCacheDir(), aug);
		try (FileOutputStream out = new FileOutputStream(video)) {
			out.write(new byte[] {7, 8, 9});
		}
		// Copies the file into the tracker's storage for that id with the .mp4 ending.
		AppContext.getAppContext().getTracker().copyAugmentationDataFromTempFile(video.getPath(), aug, ".mp4");
		aura.setTitle("Band at the door");
		aura.setAugmentationPos(null);
		AppContext.getAppContext().getDataManager().requestCreateAnywhere(null, null);
		// The uploader is told about the world id, and the video waits until the server holds a
		// link for the augmentation.
		AppContext.getAppContext().getHappeningVideoUploader().registerHappeningId(world);
		waitFor(() -> server.links.values().stream().anyMatch(l -> l.aug.id.equals(aug)));
		// Tickling the downloader runs the sync that lets the upload go ahead; afterwards the
		// augmentation is no longer a placeholder and the server holds the 3 bytes.
		TrackerAndHappeningDownloader.tickle();
		waitFor(() -> !server.augmentations.get(aug).placeholder);
		assertEquals(3, server.files.get(aug).length);
	}

	@Test
	public void theOlderOneScreenFlowFindsLibraryMediaThroughItsSearchActivity() throws Exception {
		picture(-1);
		ActivityController<AddAuraActivity> add = Robolectric.buildActivity(AddAuraActivity.class).setup();
		// Setting up this screen registers a world by itself, which the wait here confirms.
		waitFor(() -> NewAuraDTO.getDTO().getWorldID() != null);
		// Save with no world id, as a failed registration leaves it, registers again behind a wait dialog
		NewAuraDTO.getDTO().setWorldID(null);
		add.get().findViewById(R.id.rentatix_happeningSaveButton).performClick();
		android.app.Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		waitFor(() -> NewAuraDTO.getDTO().getWorldID() != null);
		assertFalse(wait.isShowing());
		add.get().findViewById(R.id.rentatix_happeningLibraryButton).performClick();
		// The launched intent is reused as a search intent with the query "star".
		Intent search = next(add.get(), AugmentationSearch.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "star");
		ActivityController<AugmentationSearch> library = Robolectric.buildActivity(AugmentationSearch.class, search).setup();
		waitFor(() -> library.get().getListAdapter().getCount() == 1);
		// In this list, position 0 is the single result; picking it finishes the search and puts
		// its title on the DTO.
		library.get().getListView().performItemClick(null, 0, 0);
		assertTrue(library.get().isFinishing());
		assertEquals("Yellow star", NewAuraDTO.getDTO().getAugmentation().getTitle());
	}
}
