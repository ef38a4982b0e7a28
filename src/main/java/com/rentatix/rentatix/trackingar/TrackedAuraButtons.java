/*
 * Keeps the tracking screen's share and delete buttons in step with the aura being tracked, and
 * carries out both actions. setTracked looks the aura up in the tracker and sets each button's
 * visibility. onClick captures that aura at tap time, and the dialogs act on it. Delete removes
 * the aura locally, asks the server to delete it and, once that is done, tickles the downloader.
 * Share either uses the aura's own channel or first asks the server for one, then starts the
 * chosen share intent.
 */
package com.rentatix.rentatix.trackingar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import com.rentatix.rentatix.Augmentation;
import com.rentatix.rentatix.ErrorDialog;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.Share.ShareAuraIntentFactory;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.application.TrackerAndHappeningDownloader;
import com.rentatix.rentatix.data.DataManager;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.interfaces.DataManagerCallback;
import com.rentatix.rentatix.interfaces.TrackerInterface;

import java.io.UnsupportedEncodingException;

/**
 * The main screen's share and delete buttons for the aura being tracked: share is shown to signed-in
 * users, delete to the aura's creator, both only while an aura is tracked.
 */
class TrackedAuraButtons implements View.OnClickListener {
	private final Activity activity;
	private final TrackerInterface tracker;
	private final View share;
	private final View delete;
	/**
	 * Null while no aura is tracked; both buttons are hidden then.
	 */
	private Augmentation tracked;

	TrackedAuraButtons(Activity activity, TrackerInterface tracker) {
		this.activity = activity;
		this.tracker = tracker;
		share = activity.findViewById(R.id.rentatix_share_aura);
		delete = activity.findViewById(R.id.rentatix_delete_aura);
		share.setOnClickListener(this);
		delete.setOnClickListener(this);
		// Both buttons start hidden until the tracker reports an aura.
		setTracked(null);
	}

	/** The link id of the aura now tracked (on AugmentationAttached), or null (on AugmentationDetached). */
	void setTracked(String linkId) {
		DataManager dataManager = AppContext.getAppContext().getDataManager();
		tracked = linkId == null ? null : tracker.getAugmentation(linkId);
		share.setVisibility(tracked != null && !dataManager.isSuperGuestUser() ? View.VISIBLE : View.GONE);
		// Delete shows only when the signed-in username equals the aura's creator; getUsername
		// must not return null here.
		delete.setVisibility(tracked != null && dataManager.getUsername().equals(tracked.getCreatorUsername()) ? View.VISIBLE : View.GONE);
	}

	public void onClick(View v) {
		// Copied so that a dialog acts on the aura that was tracked at the tap, even if setTracked
		// changes the field before the user confirms.
		final Augmentation aura = tracked;
		if (v == delete) {
			new AlertDialog.Builder(activity).setMessage(R.string.rentatix_delete_message)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							deleteAura(aura);
						}
					}).setNegativeButton(android.R.string.no, null).show();
		} else if (v == share) {
			final Dialog dialog = new Dialog(activity, R.style.rentatix_rounded_dark_gray_dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.rentatix_shareauradialog);
			View.OnClickListener choice = new View.OnClickListener() {
				public void onClick(View button) {
					dialog.dismiss();
					shareAura(aura, button.getId());
				}
			};
			for (int id : new int[] {R.id.rentatix_shareEmailButton, R.id.rentatix_shareSmsButton, R.id.rentatix_shareTwitterButton, R.id.rentatix_sharefacebookButton}) {
				dialog.findViewById(id).setOnClickListener(choice);
			}
			// Where hasSMS is false the SMS choice is hidden; its listener is still set but can't
			// be reached.
			if (!AppContext.getAppContext().hasSMS()) {
				dialog.findViewById(R.id.rentatix_shareSmsButton).setVisibility(View.GONE);
			}
			dialog.show();
		}
	}

	private void deleteAura(Augmentation aura) {
		DataManager dataManager = AppContext.getAppContext().getDataManager();
		// The local delete comes first, then the server request with the aura's revision id;
		// JobAbandoned does nothing.
		dataManager.deleteAura(aura.getAuraId());
		dataManager.requestDeleteAnywhere(new DataManagerCallback() {
			public void JobComplete(DataManagerJob job, Object results) {
				TrackerAndHappeningDownloader.tickle();
			}

			public void JobAbandoned(DataManagerJob job) {
			}
		}, null, aura.getAuraId(), aura.getRevisionId());
		// Hides both buttons at once, without waiting for the server.
		setTracked(null);
	}

	/** One's own aura is shared through the channel the server names; another's through its channel. */
	private void shareAura(Augmentation aura, final int method) {
		DataManager dataManager = AppContext.getAppContext().getDataManager();
		// For someone else's aura its existing channel id is shared at once, with no server call.
		if (!dataManager.getUsername().equals(aura.getCreatorUsername())) {
			startShare(aura.getChannelId(), method);
			return;
		}
		dataManager.requestShareAnywhere(new DataManagerCallback() {
			public void JobComplete(DataManagerJob job, Object channelId) {
				// The job's result is taken to be the channel id string.
				startShare((String) channelId, method);
			}

			public void JobAbandoned(DataManagerJob job) {
				new ErrorDialog(activity, R.string.rentatix_networkError).create().show();
			}
		}, null, aura.getAuraId());
	}

	private void startShare(String channelId, int method) {
		try {
			// Any button id other than email, SMS or Twitter falls through to Facebook.
			activity.startActivity(method == R.id.rentatix_shareEmailButton ? ShareAuraIntentFactory.shareAuraMailActivity(channelId, activity)
					: method == R.id.rentatix_shareSmsButton ? ShareAuraIntentFactory.shareAuraSMSActivity(channelId, activity)
					: method == R.id.rentatix_shareTwitterButton ? ShareAuraIntentFactory.shareAuraTweetActivity(channelId, activity)
					: ShareAuraIntentFactory.shareAuraFacebookActivity(channelId, activity));
		} catch (UnsupportedEncodingException e) {
			// as in the aura list: no tweet when its text can't be encoded
		}
	}
}
