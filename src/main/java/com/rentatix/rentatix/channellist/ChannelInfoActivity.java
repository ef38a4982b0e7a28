/*
 * Shows one channel's details in a list header and lists that channel's auras underneath. onCreate
 * reads the Channel from the intent, builds the header and sets an empty adapter. Each onResume
 * calls reload, which runs getAuras when the channel has auras; its callback parses the JSON
 * reply, installs a fresh AuraItemAdapter and shows the map button when any aura has a location.
 * The header toggle changes privacy for the owner, or subscribes and unsubscribes for anyone else.
 * The shared dialog field and the hasSubscriptionPending flag keep those prompts from overlapping.
 * Tapping a row expands it through the adapter, and an expanded row can open the share dialog.
 */
package com.rentatix.rentatix.channellist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rentatix.rentatix.Aura;
import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.ChannelPrivacy;
import com.rentatix.rentatix.ErrorDialog;
import com.rentatix.rentatix.LoginActivity;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.Share.ShareAuraIntentFactory;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.data.DataManager;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.happeningmap.HappeningMap;
import com.rentatix.rentatix.interfaces.DataManagerCallback;
import com.rentatix.rentatix.interfaces.ReloadableActivity;
import com.rentatix.rentatix.ui.CheckableLinearLayout;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class ChannelInfoActivity extends ListActivity implements ReloadableActivity
{
    /**
     * Dialog ids go to showDialog and are routed by onCreateDialog and onPrepareDialog. Only
     * SHARE_DIALOG_ID and PROGRESS_DIALOG_ID have cases of their own.
     */
    private static final int SHARE_DIALOG_ID = 1;
    private static final int SUBMENU_SMS = 2;
    private static final int SUBMENU_EMAIL = 3;
    private static final int SUBMENU_TWITTER = 4;
    private static final int SUBMENU_FACEBOOK = 5;
    private static final int PROGRESS_DIALOG_ID = -1;
    /**
     * Request code passed to startActivityForResult when a super-guest user is sent to
     * LoginActivity from the subscription prompt.
     */
    private static final int DONE_LOGIN = 20;

    /**
     * Holds the most recent subscription-related AlertDialog. The sign-in prompt reuses it while
     * it is non-null, and its buttons reset it to null so the next tap builds a new one.
     * onUnsubscribe overwrites it with the unsubscribe confirmation.
     */
    private Dialog dialog;
    /**
     * Shared by all instances because it is static; getAuraResultsFromJSON turns off failing on
     * unknown properties before every read.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    Channel channel = null;
    private ProgressBar progress;
    /**
     * True while the unsubscribe confirmation is open. Checkbox clicks made meanwhile are toggled
     * back instead of starting another subscribe or unsubscribe, and both confirmation buttons
     * clear it.
     */
    private boolean hasSubscriptionPending = false;
    /**
     * Header view built by setupLayout; it stays null when the intent carries no channel.
     */
    private LinearLayout mainLozengeView = null;
    
    /**
     * Mirrors a JSON reply whose top-level "results" array holds the auras; Jackson fills the
     * public field directly.
     */
    private static class AuraResults
    {
        public List<Aura> results;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rentatix_channelinfolist);
        
        // The "channelId" extra holds a whole parcelable Channel. When it is absent, channel stays
        // null, no header or adapter is created, and reload does nothing.
        channel = getIntent().getParcelableExtra("channelId");
        
        AppContext.gLogger.info("ChannelInfo, channelId: " + (channel != null ? channel.getUUID() : null));
        
        if (channel != null)
        {
            setupLayout();
        }

        // Looked up whether or not a channel exists; getAuras shows it while a request runs and
        // both callbacks hide it.
        progress = (ProgressBar) findViewById(R.id.rentatix_progress_large);
        progress.setIndeterminate(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on the first start and on every return to the foreground, so the aura list is
        // fetched again each time.
        reload();

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        //We subtract 1, because there is a header view we put on top of the ListView that isn't associated with
        //an item position.
        final AuraItemAdapter auraList = (AuraItemAdapter) getListAdapter();
        // Example: the first aura is list position 1 and becomes adapter index 0. Tapping the
        // header gives -1, which collapses whatever row was expanded.
        auraList.setExpanded(position - 1);
        // Forces the list to rebuild its rows, so getView inflates the expanded layout at the new
        // position and the collapsed layout elsewhere.
        auraList.notifyDataSetChanged();
    }

    @Override
    public void reload()
    {
        // A channel with zero auras never triggers a request, so the empty adapter from
        // setupLayout stays in place; the header then shows the no-auras text.
        if (null != channel && 0 != channel.getAuraCount())
        {
            getAuras();
        }
    }

    private void setupLayout()
    {
        // Inflated without a parent because addHeaderView attaches it to the list later.
        mainLozengeView = (LinearLayout) getLayoutInflater().inflate(R.layout.rentatix_channelinfoheader, null);

        final TextView text = (TextView) mainLozengeView.findViewById(R.id.rentatix_list_text);
        final TextView description = (TextView) mainLozengeView.findViewById(R.id.rentatix_description_text);
        final TextView creator = (TextView) mainLozengeView.findViewById(R.id.rentatix_creator_text);
        final ImageView icon = (ImageView) mainLozengeView.findViewById(R.id.rentatix_icon);
        final RatingBar rating = (RatingBar) mainLozengeView.findViewById(R.id.rentatix_small_ratingbar);
        final TextView auraCount = (TextView) mainLozengeView.findViewById(R.id.rentatix_aura_count);
        final TextView auraListHeader = (TextView) mainLozengeView.findViewById(R.id.rentatix_auraListHeader);
        final CheckableLinearLayout checkableInfoBox = (CheckableLinearLayout) mainLozengeView
                .findViewById(R.id.rentatix_checkable_info_layout);

        text.setText(channel.getCaption());

        // A null or empty description hides the field entirely, so no blank line is left in the
        // header.
        if (null == channel.getDescription() || 0 >= channel.getDescription().length())
        {
            description.setVisibility(View.GONE);
        } else
        {
            description.setVisibility(View.VISIBLE);
            description.setText(channel.getDescription());
        }

        creator.setText(channel.getOwnerUsername());
        rating.setRating(channel.getRating());

        final int count = channel.getAuraCount();
        // Singular only for exactly one: a count of 1 gives "1 Aura", while 0 and 3 give "0 Auras"
        // and "3 Auras".
        final StringBuilder auraCountStringBuilder = new StringBuilder(count + (1 == count ? " Aura" : " Auras"));

        auraListHeader.setText(0 == count ? R.string.rentatix_noAurasInThisChannel : R.string.rentatix_aurasInThisChannel);

        final String distanceString = channel.getNearestDistanceString();
        // Only an empty string suppresses the suffix; otherwise the text becomes, for example, "3
        // Auras, " followed by the distance string.
        if (!("".equals(distanceString)))
        {
            auraCountStringBuilder.append(", ");
            auraCountStringBuilder.append(distanceString);
        }
        auraCount.setText(auraCountStringBuilder.toString());
        
        icon.setImageDrawable(channel.getNormalizedDrawableForContextWithSize(this, 200, 150));

        // The owner gets the privacy toggle and an always-checked info box. Anyone else gets the
        // subscription checkbox, with the box mirroring isSubscribed.
        if (channelIsMine())
        {
            checkableInfoBox.setChecked(true);
            final CompoundButton privacyButton = (CompoundButton) mainLozengeView.findViewById(R.id.rentatix_privacy_button);
            privacyButton.setVisibility(View.VISIBLE);
            // Checked means public and unchecked means any other privacy value.
            privacyButton.setChecked(ChannelPrivacy.PUBLIC == channel.getPrivacy());

            privacyButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final DataManager dataManager = AppContext.getAppContext().getDataManager();
                    // Computed before the request and captured by the callback, so the toast and
                    // the local update use exactly the value that was submitted.
                    final ChannelPrivacy newPrivacy = ChannelPrivacy.invert(channel.getPrivacy());
                    final DataManagerCallback callback = new DataManagerCallback()
                    {

                        @Override
                        public void JobComplete(DataManagerJob processed, Object dm)
                        {
                            dismissDialog(PROGRESS_DIALOG_ID);
                            Toast.makeText(
                                    ChannelInfoActivity.this,
                                    String.format(getString(R.string.rentatix_channelPrivacyChangeSuccess),
                                            channel.getCaption(), newPrivacy.getServerValue()), Toast.LENGTH_SHORT).show();
                            // The local channel changes only after the server confirms. The
                            // returned Channel also supplies the new revision, which later privacy
                            // requests send back.
                            channel.setPrivacy(newPrivacy);
                            
                            final Channel updatedChannel = (Channel) dm;
                            //There is no point in doing a network call just to get the latest revision number; 
                            //it is already returned from the server whenever the privacy is changed
                            channel.setRevision(updatedChannel.getRevision());
                            
                            // Re-applies the checked state from the confirmed privacy rather than
                            // trusting the toggle the click already made.
                            privacyButton.setChecked(ChannelPrivacy.PUBLIC == newPrivacy);
                        }

                        @Override
                        public void JobAbandoned(DataManagerJob processed)
                        {
                            dismissDialog(PROGRESS_DIALOG_ID);
                            showDialog(R.string.rentatix_channelPrivacyChangeError);
                            // On failure the click's automatic toggle is undone by re-reading the
                            // unchanged channel privacy.
                            privacyButton.setChecked(ChannelPrivacy.PUBLIC == channel.getPrivacy());
                        }
                    };

                    // The progress dialog opens before the request; both callbacks dismiss it, and
                    // it is not cancelable in the meantime.
                    showDialog(PROGRESS_DIALOG_ID);
                    dataManager.requestSubmitChannelForPrivacyChange(callback, channel.getUUID(),
                            channel.getRevision(), newPrivacy);
                }
            });
        } else
        {
            final CompoundButton b = (CompoundButton) mainLozengeView.findViewById(R.id.rentatix_list_checkbox);
            b.setVisibility(View.VISIBLE);
            b.setChecked(channel.isSubscribed());
            checkableInfoBox.setChecked(channel.isSubscribed());
            b.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    CompoundButton cb = (CompoundButton) v;
                    // Offline: showDialog with a string resource id reaches the default branch of
                    // onCreateDialog, which builds an ErrorDialog, and the aura list is then
                    // reloaded.
                    if (!AppContext.getAppContext().isConnected())
                    {
                        showDialog(R.string.rentatix_networkError);
                        Activity activeChild = ChannelInfoActivity.this;
                        if (activeChild instanceof ReloadableActivity)
                        {
                            ((ReloadableActivity) activeChild).reload();
                        }
                    } else if (AppContext.getAppContext().getDataManager().isSuperGuestUser())
                    {
                        final Context context = cb.getContext();
                        // A prompt left over from an earlier tap is shown again instead of being
                        // rebuilt.
                        if (null == dialog)
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage(
                                    getString(R.string.rentatix_SignInRequiredForChannelSubscription))
                                    .setCancelable(false)
                                    .setPositiveButton(
                                            "Yes",
                                            new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int id)
                                                {
                                                    Intent i = new Intent(context, LoginActivity.class);
                                                    // The login screen starts for a result tagged
                                                    // DONE_LOGIN, and the field is cleared so a later
                                                    // tap builds a new prompt.
                                                    startActivityForResult(i, DONE_LOGIN);
                                                    ChannelInfoActivity.this.dialog = null;
                                                }
                                            })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            dialog.cancel();
                                            ChannelInfoActivity.this.dialog = null;
                                        }
                                    });
                            dialog = builder.create();
                        }
                        dialog.show();
                        // The click has already flipped the checkbox, so toggling it back keeps
                        // the shown state unchanged for a guest.
                        cb.toggle();
                    } else
                    {
                        if (!hasSubscriptionPending)
                        {
                            // The info box copies the state the click just set before the request
                            // is made, so the header reflects the choice at once.
                            checkableInfoBox.setChecked(cb.isChecked());
                            handleCheckBoxClick(cb);
                        } else
                        {
                            // While the unsubscribe confirmation is open, further clicks are
                            // reverted so the checkbox keeps matching the pending choice.
                            cb.toggle();
                        }
                    }
                }
            });
        }

        // Must come before setListAdapter, because older Android releases throw
        // IllegalStateException when a header is added after the adapter.
        getListView().addHeaderView(mainLozengeView);

        // An empty adapter gives the list something to show until getAuras swaps in the parsed
        // auras.
        final ArrayAdapter<Aura> adapter = new AuraItemAdapter(this, new ArrayList<Aura>());
        setListAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    

    private void handleCheckBoxClick(final CompoundButton cb)
    {

        // isChecked reports the state after the click, so checked means the user just asked to
        // subscribe.
        if (cb.isChecked())
        {
            final DataManager dataManager = AppContext.getAppContext().getDataManager();
            // Subscribing goes straight to the data manager without confirmation or a callback;
            // only unsubscribing asks first.
            dataManager.subscribeChannel(channel);

        } else
        {
            onUnsubscribe(cb);
        }

    }

    private boolean onUnsubscribe(final CompoundButton cb)
    {
        // Set before the dialog appears so that clicks during the prompt are blocked; both buttons
        // clear it.
        hasSubscriptionPending = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(cb.getContext());
        // The message is the unsubscribe question string, a space, the channel name and a question
        // mark.
        builder.setMessage(getString(R.string.rentatix_unSubscribeQuestion) + " " + channel.getName() + "?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        handleUnsubcription();
                        hasSubscriptionPending = false;
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Restores the subscribed look. The info box is reached as the checkbox's
                        // great-grandparent, so this relies on the header layout nesting the
                        // checkbox three levels inside the CheckableLinearLayout.
                        cb.setChecked(true);
                        ((CheckableLinearLayout) cb.getParent().getParent().getParent()).setChecked(true);
                        dialog.cancel();
                        hasSubscriptionPending = false;
                    }
                });
        dialog = builder.create();
        dialog.show();
        // Always returns true.
        return true;
    }

    protected void handleUnsubcription()
    {
        final DataManager dataManager = AppContext.getAppContext().getDataManager();
        // Fires without a callback; the checkbox and info box already show the unsubscribed state.
        dataManager.unsubscribeChannel(channel);
    }

    /**
     * Returns the job id of the queued request, which reload does not keep.
     */
    private int getAuras()
    {
        progress.setVisibility(View.VISIBLE);
        DataManagerCallback getHappeningsCallback = new DataManagerCallback()
        {
            public void JobComplete(DataManagerJob processed, Object data)
            {

                // The reply arrives as a JSON string. A null result means parsing failed, and the
                // current list is left untouched while an error dialog shows.
                List<Aura> auras = getAuraResultsFromJSON((String) data);
                if (null == auras)
                {
                    progress.setVisibility(View.GONE);
                    showDialog(R.string.rentatix_error_dialog);
                    return;
                }
                // A new adapter replaces the old one, which also resets expandedViewPosition to
                // -1, so any expanded row collapses after a reload.
                ArrayAdapter<Aura> adapter = new AuraItemAdapter(ChannelInfoActivity.this, auras);
                setListAdapter(adapter);
                adapter.notifyDataSetChanged();
                progress.setVisibility(View.GONE);
                // Runs only after a successful parse, with the same list that was just displayed.
                setupMapViewButton(auras);
            }

            public void JobAbandoned(DataManagerJob processed)
            {
                progress.setVisibility(View.GONE);
                showDialog(R.string.rentatix_error_dialog);
            }
        };
        return AppContext.getAppContext().getDataManager()
                .requestAurasForChannelWithUuid(getHappeningsCallback, "happeningsForChannel", channel.getUUID()).jobID;
    }

    protected List<Aura> getAuraResultsFromJSON(String results)
    {
        List<Aura> ret = null;
        try
        {
            // Applied to the shared static mapper's config on every call, so extra JSON fields are
            // ignored rather than raising JsonMappingException.
            mapper.getDeserializationConfig().set(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // A reply without a "results" field leaves the list null, which the caller treats like
            // a parse failure.
            AuraResults auraList = mapper.readValue(results, AuraResults.class);
            ret = auraList.results;
        } catch (JsonParseException e)
        {
            /* Unrecoverable. */
        } catch (JsonMappingException e)
        {
            /* Unrecoverable. */
        } catch (IOException e)
        {
            /* Unrecoverable. */
        }
        // Null whenever any of the three exceptions was caught, and otherwise whatever list
        // Jackson produced.
        return ret;
    }

    private void setupMapViewButton(List<Aura> auras)
    {
        final LinearLayout rootView = (LinearLayout) findViewById(R.id.rentatix_channel_info_layout);
        final Button mapButton = (Button) rootView.findViewById(R.id.rentatix_map_button);
        // Only auras with a location are passed to the map. For example, 5 auras of which 2 have
        // locations give a 2-item list.
        final ArrayList<Aura> aurasForMap = new ArrayList<Aura>();
 
        for (int i = 0; i < auras.size(); i++) {
            Aura aura = auras.get(i);
            if (aura.getLocation() != null)
            {
                aurasForMap.add(aura);
            }
        }
        
        // The button appears once at least one aura has a location; this method never hides it
        // again. Each call installs a new listener holding that call's filtered list.
        if (!aurasForMap.isEmpty()){
	        mapButton.setVisibility(View.VISIBLE);
	        mapButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(final View v) {
	                // The map activity gets the isFromChannelInfo flag, the channel itself and the
	                // filtered auras as a parcelable list.
	                final Intent intent = new Intent(ChannelInfoActivity.this, HappeningMap.class);
	                intent.putExtra("isFromChannelInfo", true);
	                intent.putExtra("channel", channel);
	                intent.putParcelableArrayListExtra("auras", aurasForMap);
	                startActivity(intent);
	            }
	        });
        }
    }
    
    @Override
    protected Dialog onCreateDialog(final int dialogId)
    {       

        // This local variable shadows the field of the same name. Activity calls onCreateDialog
        // once per id and caches the result, while onPrepareDialog runs before every show.
        Dialog dialog = null;

        switch (dialogId)
        {
        case SHARE_DIALOG_ID:
            dialog = new Dialog(this, R.style.rentatix_rounded_dark_gray_dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.rentatix_shareauradialog);
            break;
        case PROGRESS_DIALOG_ID:
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getResources().getString(R.string.rentatix_wait_message));
            ((ProgressDialog)dialog).setIndeterminate(true);
            ((ProgressDialog)dialog).setCancelable(false);
            break;
        // Every other id, including string resource ids such as R.string.rentatix_networkError
        // passed to showDialog, becomes an ErrorDialog built from that id.
        default:
            dialog = new ErrorDialog(this, dialogId).create();
        }

        return dialog;

    }

    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog, final Bundle args)
    {
        switch (dialogId)
        {
        // The share buttons are re-bound on each display and dismiss the dialog first. Every share
        // target is built from the channel's UUID, whichever aura row opened the dialog.
        case SHARE_DIALOG_ID:

            Button emailButton = (Button) dialog.findViewById(R.id.rentatix_shareEmailButton);
            emailButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    startActivity(ShareAuraIntentFactory.shareAuraMailActivity(channel.getUUID(), ChannelInfoActivity.this));
                }
            });

            Button smsButton = (Button) dialog.findViewById(R.id.rentatix_shareSmsButton);
            // The SMS option is hidden on devices where AppContext reports no SMS support.
            if (AppContext.getAppContext().hasSMS())
            {
                smsButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                        startActivity(ShareAuraIntentFactory.shareAuraSMSActivity(channel.getUUID(), ChannelInfoActivity.this));
                    }
                });
            } else
            {
                smsButton.setVisibility(View.GONE);
            }
            Button twitterButton = (Button) dialog.findViewById(R.id.rentatix_shareTwitterButton);
            twitterButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    // If building the tweet intent throws UnsupportedEncodingException, the dialog
                    // is already closed and nothing starts.
                    try
                    {
                        startActivity(ShareAuraIntentFactory.shareAuraTweetActivity(channel.getUUID(), ChannelInfoActivity.this));
                    } catch (UnsupportedEncodingException e)
                    {
                    }
                }
            });

            Button facebookButton = (Button) dialog.findViewById(R.id.rentatix_sharefacebookButton);
            facebookButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    startActivity(ShareAuraIntentFactory.shareAuraFacebookActivity(channel.getUUID(), ChannelInfoActivity.this));
                }
            });

            break;
        }
    }

    protected boolean channelIsMine()
    {
        // False when the channel or its owner name is null; otherwise it compares the owner name
        // with the data manager's current username.
        return null != channel && null != channel.getOwnerUsername()
                && channel.getOwnerUsername().equals(AppContext.getAppContext().getDataManager().getUsername());
    }

    private class AuraItemAdapter extends ArrayAdapter<Aura>
    {
        private class ViewHolder
        {
            TextView text;
            TextView distance;
            ImageView icon;
            Button shareButton;
        }

        /**
         * One holder field reused across calls and reassigned in every branch that builds or
         * recycles a row.
         */
        ViewHolder holder;

        /**
         * -1 means no row is expanded; other values are adapter indices, which are list positions
         * minus the header.
         */
        private int expandedViewPosition = -1;

        public AuraItemAdapter(Context ctx, List<Aura> myHappenings)
        {
            super(ctx, R.layout.rentatix_anywhereslistviewlayout, myHappenings);
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Every row accepts clicks, including null placeholder rows.
            return true;
        }
        
        @Override
        public boolean isEmpty()
        {
            // Empty when there are no items, or when the single item is null. For example, [null]
            // is empty, while [null, aura] is not.
            return 0 == getCount() || null == getItem(0) && 1 == getCount();
        }

        public void setExpanded(int position)
        {
            // Tapping the expanded row again collapses it: with 2 expanded, setExpanded(2) gives
            // -1, while setExpanded(4) moves the expansion to 4.
            if (position == expandedViewPosition)
            {
                expandedViewPosition = -1;
            } else
            {
                expandedViewPosition = position;
            }
        }

        @Override
        public View getView(int position, View lozengeView, ViewGroup parent)
        {
            View aloneView = null;

            Aura aura = getItem(position);
            if (null != aura)
            {
                // The expanded row is always inflated fresh and never reuses the recycled view,
                // because its layout differs from the collapsed one.
                boolean isExpandedView = position == expandedViewPosition;
                if (isExpandedView)
                {
                    LayoutInflater myInflater = LayoutInflater.from(parent.getContext());
                    aloneView = myInflater.inflate(R.layout.rentatix_happeninglistlayoutexpanded, null);
                    holder = new ViewHolder();
                    holder.text = (TextView) aloneView.findViewById(R.id.rentatix_list_text);
                    holder.distance = (TextView) aloneView.findViewById(R.id.rentatix_distance_text);
                    holder.icon = (ImageView) aloneView.findViewById(R.id.rentatix_icon);

                    // The share button appears only for users who are not super-guests and who own
                    // the channel or are subscribed to it.
                    if (!AppContext.getAppContext().getDataManager().isSuperGuestUser()
                            && (channelIsMine() || channel.isSubscribed()))
                    {
                        // share aura
                        holder.shareButton = (Button) aloneView.findViewById(R.id.rentatix_share_aura_button);
                        holder.shareButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                showDialog(SHARE_DIALOG_ID);
                            }
                        });
                        aloneView.findViewById(R.id.rentatix_share_aura_button_linear_layout).setVisibility(View.VISIBLE);
                    }

                    aloneView.setTag(holder);
                } else if (null != lozengeView && lozengeView.getId() == R.id.rentatix_row_layout)
                {
                    aloneView = lozengeView;
                    holder = (ViewHolder) aloneView.getTag();
                } else
                {
                    LayoutInflater myInflater = LayoutInflater.from(parent.getContext());
                    aloneView = myInflater.inflate(R.layout.rentatix_happeninglistlayout, null);
                    holder = new ViewHolder();
                    holder.text = (TextView) aloneView.findViewById(R.id.rentatix_list_text);
                    holder.distance = (TextView) aloneView.findViewById(R.id.rentatix_distance_text);
                    holder.icon = (ImageView) aloneView.findViewById(R.id.rentatix_icon);
                    aloneView.setTag(holder);
                }

                if (aura.hasIconImage())
                {
                    // Expanded rows load a 300 by 225 drawable; collapsed rows use the aura's
                    // default normalized drawable.
                    Drawable icondrawable = isExpandedView ? aura.getNormalizedDrawableForContextWithSize(parent.getContext(), 300, 225) : aura
                            .getNormalizedDrawableForContext(parent.getContext());
                    holder.icon.setImageDrawable(icondrawable);

                }

                // Set onTouch to return false, so that touches on the icon are not consumed here
                holder.icon.setOnTouchListener(new View.OnTouchListener()
                {

                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // Returning false leaves the touch unconsumed, so the list still receives
                        // it for row clicks.
                        return false;
                    }
                });
                holder.icon.setVisibility(View.VISIBLE);

                holder.text.setText(aura.getName());

                if (null != aura.getLocation())
                {
                    // The distance shows only for auras with a location and is hidden otherwise,
                    // so a recycled row never keeps an old distance.
                    holder.distance.setText(aura.getDistanceString());
                    holder.distance.setVisibility(View.VISIBLE);
                } else
                {
                    holder.distance.setVisibility(View.GONE);
                }
            } else
            {
                // Placeholder row for a null item
                aloneView = new View(parent.getContext());
                // A blank 30-pixel-high spacer, as the size in AbsListView.LayoutParams is given
                // in pixels.
                aloneView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 30));
            }

            return aloneView;

        }
        
        @Override
        public int getItemViewType(final int position)
        {
            final Aura aura = getItem(position);
            // Type 0 covers both aura layouts and type 1 the null spacer, so spacers and aura rows
            // are never recycled into each other. The values must stay below getViewTypeCount.
            return null != aura ? 0 : 1;
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }
        
    }


}
