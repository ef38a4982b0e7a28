/*
 * Shows the user's non-super anywheres in a list and lets them share or delete entries. A share
 * starts at showShareDialog, which stores the row position in a bundle. onPrepareDialog then wires
 * each share button to createSendMessageSelected with that position and an action code. For other
 * users' entries it goes straight to startShareActivity; for the user's own entries it asks the
 * data manager for a link id, uploads the video if only a placeholder is hosted, fetches a channel
 * id and then starts the share activity. Deletion runs from a long-press context menu through a
 * confirmation dialog to onDeleteConfirmed, and happening listener callbacks keep the adapter in
 * step while the view is attached to a window.
 */
package com.rentatix.rentatix.anywhereslist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.rentatix.rentatix.Augmentation;
import com.rentatix.rentatix.ErrorDialog;
import com.rentatix.rentatix.Happening;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.Share.ShareAuraIntentFactory;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.application.TrackerAndHappeningDownloader;
import com.rentatix.rentatix.data.DataManager;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.data.VideoUpload;
import com.rentatix.rentatix.interfaces.DataManagerCallback;
import com.rentatix.rentatix.interfaces.HappeningManagerListener;
import com.rentatix.rentatix.interfaces.TrackerInterface;

import java.io.UnsupportedEncodingException;

public class MyAnywheresList extends AnywheresListView implements HappeningManagerListener {

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog; any other id, including 0, is
     * handed to the base class.
     */
    private static final int SHARE_DIALOG = 5;
    private static final int ERROR_ANYWHERE_UPLOAD = 100;
    private static final int VIDEO_UPLOAD_PROGRESS = 101;

    /**
     * Action codes carried in AnywhereStateItem; SUBMENU_DELETE is also the context-menu item id,
     * and the others select the share intent in startShareActivity.
     */
    private static final int SUBMENU_DELETE = 0;
    private static final int SUBMENU_SMS = 1;
    private static final int SUBMENU_EMAIL = 2;
    private static final int SUBMENU_TWITTER = 3;
    private static final int SUBMENU_FACEBOOK = 4;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables long-press on list rows so onCreateContextMenu receives the pressed row's
        // position.
        registerForContextMenu(getListView());
    }

    @Override
    protected Context getDialogContext() {
        return this;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering here and unregistering in onDetachedFromWindow means happening events reach
        // the adapter only while the list is attached.
        AppContext.getAppContext().getDataManager().registerHappeningListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AppContext.getAppContext().getDataManager().unregisterHappeningListener(this);
    }

    @Override
    protected DataManagerJob initiateAnywhereRequest(DataManagerCallback callback) {
        // The callback comes from the base class, which receives the loaded entries through it.
        return AppContext.getAppContext().getDataManager().requestNonSuperAnywheres(callback, "myanywheres");
    }

    @Override
    protected void showShareDialog(int position) {
        // The position travels in the bundle because onCreateDialog builds the share dialog once
        // per id, while onPrepareDialog reads the bundle on every showing.
        Bundle arg = new Bundle(1);
        arg.putInt("position", position);
        showDialog(SHARE_DIALOG, arg);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built once per id; per-use setup such as button listeners is done in
        // onPrepareDialog.
        Dialog retval = null;
        if (id == ERROR_ANYWHERE_UPLOAD) {
            retval = new ErrorDialog(this, R.string.rentatix_auraCreateFailed).create();
        } else if (id == VIDEO_UPLOAD_PROGRESS) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.rentatix_upload_message));
            progressDialog.setIndeterminate(true);
            // Not cancelable, so it stays up until the upload callback dismisses it.
            progressDialog.setCancelable(false);

            retval = progressDialog;
        } else if (id == SHARE_DIALOG) {
            retval = new Dialog(this, R.style.rentatix_rounded_dark_gray_dialog);
            // Has to run before setContentView, since a window feature cannot be requested after
            // content is set.
            retval.requestWindowFeature(Window.FEATURE_NO_TITLE);
            retval.setContentView(R.layout.rentatix_shareauradialog);
        } else {
            retval = super.onCreateDialog(id);
        }

        return retval;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog, Bundle arg) {
        switch (id) {
            case SHARE_DIALOG: {
                // Listeners are re-attached on every showing so they capture the current position
                // rather than the one from the first showing.
                final int position = arg.getInt("position");
                Button email = (Button) dialog.findViewById(R.id.rentatix_shareEmailButton);
                email.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AnywhereStateItem anywhereStateItem = new AnywhereStateItem(position, SUBMENU_EMAIL);
                        createSendMessageSelected(anywhereStateItem);
                        dialog.dismiss();
                    }
                });
                
                final Button sms = (Button) dialog.findViewById(R.id.rentatix_shareSmsButton);
                // Without SMS support the button is hidden; the dialog is reused and nothing sets
                // it visible again, so it stays hidden on later showings.
                if (AppContext.getAppContext().hasSMS()) {
                    sms.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            AnywhereStateItem anywhereStateItem = new AnywhereStateItem(position, SUBMENU_SMS);
                            createSendMessageSelected(anywhereStateItem);
                            dialog.dismiss();
                        }
                    });
                } else {
                    sms.setVisibility(View.GONE);
                }

                Button twitter = (Button) dialog.findViewById(R.id.rentatix_shareTwitterButton);
                twitter.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AnywhereStateItem anywhereStateItem = new AnywhereStateItem(position, SUBMENU_TWITTER);
                        createSendMessageSelected(anywhereStateItem);
                        dialog.dismiss();
                    }
                });

                Button facebook = (Button) dialog.findViewById(R.id.rentatix_sharefacebookButton);
                facebook.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AnywhereStateItem anywhereStateItem = new AnywhereStateItem(position, SUBMENU_FACEBOOK);
                        createSendMessageSelected(anywhereStateItem);
                        dialog.dismiss();
                    }
                });
                break;
            }
        }
    }


    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The menu is registered only on the list view in onCreate, so menuInfo is the adapter's
        // row info.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        @SuppressWarnings("unchecked")
        final ArrayAdapter<Happening> anywheresAdapter = (ArrayAdapter<Happening>) getListAdapter();

        Happening selectedAnywhere = anywheresAdapter.getItem(info.position-1); // The position of the header seems to begin at 1, not 0.
        if (selectedAnywhere != null) {

            // Only the creator of the aura gets the delete option
            DataManager dm = AppContext.getAppContext().getDataManager();
            // For other users' entries no item is added, so the menu stays empty.
            if (dm.getUsername().equals(selectedAnywhere.getCreatorUsername())) {
                menu.add(0, SUBMENU_DELETE, 0, R.string.rentatix_deleteanywheremenutext);
                menu.setHeaderTitle(selectedAnywhere.getName());
            }
        }

    }

    public boolean onContextItemSelected(MenuItem item) {

        // Returning false for unknown ids lets other handlers process them.
        boolean retval = true;
        switch (item.getItemId()) {
            case SUBMENU_DELETE: {
                onDeleteSelected(item);
                break;
            }
            default:
                retval = false;
                break;
        }

        return retval;
    }

    private boolean onDeleteSelected(MenuItem item) {
        // Prompt the user to confirm the deletion
        AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(this);
        // The same MenuItem is passed on to onDeleteConfirmed, which reads the row from its menu
        // info again.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        @SuppressWarnings("unchecked")
        final ArrayAdapter<Happening> anywheresAdapter = (ArrayAdapter<Happening>) getListAdapter();
        final Happening selectedForDeletion = anywheresAdapter.getItem(info.position-1); // The position of the header seems to begin at 1, not 0.


        // Not cancelable, so the user must pick Yes or No; Yes forwards the same MenuItem to
        // onDeleteConfirmed.
        deleteBuilder.setMessage("Are you sure you want to delete " + selectedForDeletion.getName() + "?").setCancelable(false).setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onDeleteConfirmed(item);
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).show();

        deleteBuilder.create();

        return true;
    }

    public void onDeleteConfirmed(MenuItem item) {

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        @SuppressWarnings("unchecked")
        final ArrayAdapter<Happening> anywheresAdapter = (ArrayAdapter<Happening>) getListAdapter();
        final Happening selectedForDeletion = anywheresAdapter.getItem(info.position-1); // The position of the header seems to begin at 1, not 0.

        // Removing from the adapter first updates the list at once, before either data-manager
        // call runs.
        anywheresAdapter.remove(selectedForDeletion);

        // lets just delete it now for feedback
        AppContext.getAppContext().getDataManager().deleteAura(selectedForDeletion.getUUID());

        // we still have to do the async version
        DataManagerCallback callback = new DataManagerCallback() {

            public void JobComplete(DataManagerJob job, Object returnObject) {
                // After the server-side delete finishes, the downloader is tickled; an abandoned
                // job is ignored, so the local removal stays.
                TrackerAndHappeningDownloader.tickle();
            }

            public void JobAbandoned(DataManagerJob job) {
            }

        };

        AppContext.getAppContext().getDataManager().requestDeleteAnywhere(callback, null, selectedForDeletion);
    }

    /**
     * Looks up the entry at the position given to showShareDialog and chooses the share route by
     * whether the current user created it.
     */
    private void createSendMessageSelected(final AnywhereStateItem anywhereStateItem) {

        @SuppressWarnings("unchecked")
        final ArrayAdapter<Happening> anywheresAdapter = (ArrayAdapter<Happening>) getListAdapter();
        final Happening anywhereForSending = anywheresAdapter.getItem(anywhereStateItem.getPosition());

        final DataManager dataManager = AppContext.getAppContext().getDataManager();
        // Dialog 0 comes from the base class; it stays up until startShareActivity or one of the
        // error paths dismisses it.
        showDialog(0);
        if(anywhereForSending.getCreatorUsername().equals(dataManager.getUsername())) {

            // Our own aura: look up its link in the tracker first, to see whether its video still needs uploading.
            dataManager.getLinkIdForAura(getLinkIdCallback, anywhereForSending.getUUID(),anywhereStateItem);
        } else {
            // Entries created by others need no link lookup and share their channel UUID directly.
            startShareActivity(anywhereForSending.getChannelUUID(), anywhereStateItem);
        }

    }

    /**
     * One callback serves every share request; the per-request position and action come back as
     * the job state set in getLinkIdForAura.
     */
    private final DataManagerCallback getLinkIdCallback = new DataManagerCallback() {

        public void JobComplete(DataManagerJob dmj, Object o) {
            String linkID = (String)o;
            final AnywhereStateItem anywhereStateItem = (AnywhereStateItem) dmj.getState();

            @SuppressWarnings("unchecked")
            ArrayAdapter<Happening> anywheresAdapter = (ArrayAdapter<Happening>) getListAdapter();

            final Happening anywhereForSending = anywheresAdapter.getItem(anywhereStateItem.getPosition());
            final DataManager dataManager = AppContext.getAppContext().getDataManager();
            final TrackerInterface tracker = AppContext.getAppContext().getTracker();
            final Augmentation augmentation = tracker.getAugmentation(linkID);
            // urls[0] is compared with the placeholder address and urls[1] is the upload source,
            // so at least two entries are expected.
            String[] urls = tracker.getDataURLForAugmentation(linkID);

            // Last step shared by both branches below: takes the channel id returned by
            // requestShareAnywhere and starts the share activity.
            final DataManagerCallback getChannelIdCallback = new DataManagerCallback() {
                public void JobComplete(DataManagerJob dmj, Object o) {

                    // Grab the channel id from the return argument.
                    String anywhereChannelId = (String)o;

                    startShareActivity(anywhereChannelId, anywhereStateItem);

                }

                public void JobAbandoned(DataManagerJob dmj) {
                    // Show the error dialog.
                    try {
                        dismissDialog(0);
                        Dialog dialog = new ErrorDialog(MyAnywheresList.this, R.string.rentatix_networkError).create();
                        dialog.show();
                    } catch (WindowManager.BadTokenException e) {

                    }
                }
            };

            // A placeholder address means the video is not hosted yet: it is uploaded, the
            // placeholder is cleared from the link, and only then is the share requested.
            if(urls[0].equals("http://cdn.rentatix.com./aurasmavideos/placeholder.mp4")) {
                // the video has to be uploaded before it can be shared
                final VideoUpload fileUpload = new VideoUpload("augData", urls[1]);
                // An over-limit file ends the flow without any upload.
                if(fileUpload.isOverSizeLimit()) {
                    dismissDialog(0);
                    showDialog(R.string.rentatix_anywhereUploadTooLarge);
                } else {
                    DataManagerCallback callback = new DataManagerCallback() {

                        public void JobComplete(DataManagerJob job, Object returnObject) {
                            // Closes the progress dialog shown just before requestVideoUpload.
                            dismissDialog(VIDEO_UPLOAD_PROGRESS);

                            // Clear the placeholder aura on the tracker servers
                            boolean success = tracker.removePlaceholderURLFromLink(augmentation.getLinkId());

                            // If clearing the placeholder fails, no dialog is shown and the share
                            // stops here.
                            if (success) {
                                showDialog(0);
                                dataManager.requestShareAnywhere(getChannelIdCallback, null, anywhereForSending.getUUID());
                            }
                        }

                        @Override
                        public void JobAbandoned(DataManagerJob job) {
                            try {
                                dismissDialog(VIDEO_UPLOAD_PROGRESS);
                                Dialog dialog = new ErrorDialog(MyAnywheresList.this, R.string.rentatix_networkError).create();
                                dialog.show();
                            } catch (WindowManager.BadTokenException e) {

                            }
                        }

                    };

                    try {
                        // The wait dialog is swapped for the non-cancelable upload progress dialog
                        // before the upload is queued.
                        dismissDialog(0);
                        showDialog(VIDEO_UPLOAD_PROGRESS);

                        dataManager.requestVideoUpload(callback, augmentation, fileUpload, null);
                    } catch (InterruptedException e) {
                        dismissDialog(0);
                        showDialog(ERROR_ANYWHERE_UPLOAD);
                    }
                }
            } else {
                // The video is already hosted, so the share can be requested directly.
                showDialog(0);

                // Start the request to get the channel id.
                // When this request is completed, it'll call the function to start the sharing activity.
                dataManager.requestShareAnywhere(getChannelIdCallback, null, anywhereForSending.getUUID());
            }

        }

        public void JobAbandoned(DataManagerJob job) {
            // Link lookup failed: the wait dialog is closed and the network error id goes to
            // showDialog.
            dismissDialog(0);
            showDialog(R.string.rentatix_networkError);
        }

    };

    private void startShareActivity(String anywhereUUID, final AnywhereStateItem anywhereStateItem) {
        // Closes the wait dialog and launches the intent for the chosen action; SUBMENU_DELETE and
        // unknown codes start nothing.
        dismissDialog(0);
        switch (anywhereStateItem.getActionNumber()) {
            case SUBMENU_FACEBOOK:
                startActivity(ShareAuraIntentFactory.shareAuraFacebookActivity(anywhereUUID, MyAnywheresList.this));
                break;
            case SUBMENU_EMAIL:
                startActivity(ShareAuraIntentFactory.shareAuraMailActivity(anywhereUUID, MyAnywheresList.this));
                break;

            case SUBMENU_SMS:
                startActivity(ShareAuraIntentFactory.shareAuraSMSActivity(anywhereUUID, MyAnywheresList.this));
                break;
            case SUBMENU_TWITTER:
                try {
                    startActivity(ShareAuraIntentFactory.shareAuraTweetActivity(anywhereUUID, MyAnywheresList.this));
                } catch (UnsupportedEncodingException e) {

                }
                break;
        }

    }

    /**
     * An update needs no change to this list.
     */
    public void happeningUpdated(Happening anywhere) {}

    public void happeningAdded(Happening anywhere) {

        @SuppressWarnings("unchecked")
        ArrayAdapter<Happening> anywheresAdapter = (ArrayAdapter<Happening>) getListAdapter();

        // Events that arrive before the base class has set an adapter are dropped.
        if (anywheresAdapter != null) {
            // Only non-super entries with no location are added; SuperListView takes super entries
            // with no location.
            if (!anywhere.isSuperChannel()) {
                if (anywhere.getLocation() == null) {
                    anywheresAdapter.add(anywhere);
                    anywheresAdapter.notifyDataSetChanged();
                }

            }
        }
    }

    public void happeningRemoved(Happening anywhere) {
        @SuppressWarnings("unchecked")
        ArrayAdapter<Happening> anywheresAdapter = (ArrayAdapter<Happening>) getListAdapter();
        if (anywheresAdapter != null) {
            for (int i = 0; i < anywheresAdapter.getCount(); i++) {
                // Entries are matched by UUID, so an event with a null UUID removes nothing.
                if (anywhere.getUUID() != null
                        && anywheresAdapter.getItem(i) != null
                        && anywhere.getUUID().equals(anywheresAdapter.getItem(i).getUUID())) {
                    anywheresAdapter.remove(anywheresAdapter.getItem(i));
                }
            }
        }
    }

    /**
     * Clearing the store leaves this list unchanged.
     */
    public void happeningsCleared() {
    }

}
