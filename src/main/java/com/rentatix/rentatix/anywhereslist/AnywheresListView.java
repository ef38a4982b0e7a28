/*
 * Shows a list of Happening items loaded through a data manager job, with at most one row expanded
 * into a larger layout at a time. Each resume calls reload, which shows the spinner and asks the
 * subclass for a job through initiateAnywhereRequest. The job's callback builds a new
 * AnywhereItemAdapter from the results and the job's state string and installs it, so the expanded
 * row resets on every load. Subclasses supply the dialog context and the request, and may override
 * showShareDialog, which the expanded row's share button calls with that row's position.
 */
package com.rentatix.rentatix.anywhereslist;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentatix.rentatix.ErrorDialog;
import com.rentatix.rentatix.Happening;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.interfaces.DataManagerCallback;
import com.rentatix.rentatix.interfaces.ReloadableActivity;

import java.util.List;

public abstract class AnywheresListView extends ListActivity implements ReloadableActivity {

	/**
	 * Indeterminate spinner shown while a load job runs and hidden when the job completes or is
	 * abandoned.
	 */
	private ProgressBar progress;
	/**
	 * Holds the dialog built for id 0 in onCreateDialog.
	 */
	private ProgressDialog progressDialog;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rentatix_customlist);

		progress = (android.widget.ProgressBar) findViewById(R.id.rentatix_progress_large);
		progress.setIndeterminate(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading here refreshes the list every time the activity returns to the foreground, not
		// only when it is first created.
		reload();
	}

	public void reload() {
		getAnywheres();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Toggles the adapter's expanded row and redraws, so getView inflates the matching layout
		// for each row.
		AnywhereItemAdapter anywhereList = (AnywhereItemAdapter) getListAdapter();
		anywhereList.setExpanded(position-1);
		anywhereList.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// When this activity is hosted inside a parent such as a tab activity, back is handed to
		// that parent.
		Activity tabActivity = getParent();
		if(tabActivity != null) {
			tabActivity.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	protected void showShareDialog(final int position) {
		// Do nothing in default version.
	}

	protected Dialog onCreateDialog(int id) {
		// Dialog id 0 is the progress dialog; any other id is an error dialog
		if(id == 0) {
			// Built with the subclass's dialog context rather than with this activity.
			progressDialog = new ProgressDialog(getDialogContext());            
			progressDialog.setMessage(getResources().getString(R.string.rentatix_wait_message));
			return progressDialog;
		} else {
			// Any non-zero id, such as the R.string.rentatix_error_dialog id shown when a job is
			// abandoned, is turned into an ErrorDialog.
			ErrorDialog errorDialog = new ErrorDialog(this, id);
			return errorDialog.create();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Returns the started job's id; reload ignores it.
	 */
	private int getAnywheres() {

		progress.setVisibility(View.VISIBLE);
		
		DataManagerCallback getAnywheresCallback = new DataManagerCallback() {
			@SuppressWarnings("unchecked")
			public void JobComplete(DataManagerJob job, Object results) {
				List<Happening> myAnywheres = (List<Happening>)results;
				// The job's state is cast to String and becomes the adapter's anywhereType, which
				// decides whether expanded rows get a share button.
				ArrayAdapter<Happening> adapter = new AnywhereItemAdapter(AnywheresListView.this, myAnywheres, (String)job.getState());
				setListAdapter(adapter);
				adapter.notifyDataSetChanged();
				progress.setVisibility(View.GONE);
			}

			public void JobAbandoned(DataManagerJob job) {
                progress.setVisibility(View.GONE);
			    // The string resource id doubles as the dialog id, which routes it to the error
			    // branch of onCreateDialog.
			    showDialog(R.string.rentatix_error_dialog);
			}
		};

		DataManagerJob job = initiateAnywhereRequest(getAnywheresCallback);
		return job.jobID;
	}
	
	protected abstract Context getDialogContext();
	
	protected abstract DataManagerJob initiateAnywhereRequest(final DataManagerCallback getAnywheresCallback);
	
	/**
	 * The list adapter which backs up the {@link ListView} of anywheres.
	 * It holds data in memory ({@link Happening} objects) to be viewed in the list.
	 * 
	 */
	protected class AnywhereItemAdapter extends ArrayAdapter<Happening> {
		
		/**
		 * Index of the single expanded row, or -1 when no row is expanded.
		 */
		private int expandedViewPosition = -1;
		private final String anywhereType;
		/**
		 * Shared across getView calls and overwritten on each one, so it only refers to the row
		 * currently being built.
		 */
		ViewHolder holder;

		public AnywhereItemAdapter(Context ctx, List<Happening> myAnywheres, String anywhereType) {
			super(ctx, R.layout.rentatix_anywhereslistviewlayout, myAnywheres);
			this.anywhereType = anywhereType;
		}
		
		public boolean isEnabled(int index) {
			return true;
		}

		/**
		 * Toggles expansion: from -1, setExpanded(3) gives 3; a second setExpanded(3) gives -1;
		 * setExpanded(5) while 3 is expanded moves expansion to 5.
		 */
		public void setExpanded(int position) {
			if(position == expandedViewPosition) {
				expandedViewPosition = -1;
			} else {
				expandedViewPosition = position;
			}
		}

		@Override
		public void add(Happening anywhere) {
			// Items created by the logged-in user go to the top of the list; items by anyone else
			// are appended at the end.
			if (AppContext.getAppContext().getDataManager().getUsername().equals(anywhere.getCreatorUsername())) {
				insert(anywhere, 0);
			} else {
				super.add(anywhere);
			}			
		}

		public boolean isEmpty() {
            // The list is empty if it has no items or contains only a single null element
			return getCount() == 0 || (getCount() == 1 && getItem(0) == null);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Happening anywhere = getItem(position);
			View rowView;
			// A null item is drawn as a blank spacer row instead of a content row.
			if (anywhere != null) {
				boolean isCurrentlyExpanded = false;
				// The expanded row is always inflated fresh and never reuses convertView, because
				// its layout differs from collapsed rows.
				if(position == expandedViewPosition) {
					isCurrentlyExpanded = true;
					LayoutInflater myInflater = LayoutInflater.from(parent.getContext());
					rowView = myInflater.inflate(R.layout.rentatix_expandedanywherelist, null);
					holder = new ViewHolder();
					holder.text = (TextView) rowView.findViewById(R.id.rentatix_list_text);
					holder.icon = (ImageView) rowView.findViewById(R.id.rentatix_big_icon);  

					// The share button is wired and shown only for lists other than
					// "superanywheres" and only for users who are not super guests.
					if (!anywhereType.equals("superanywheres") && !AppContext.getAppContext().getDataManager().isSuperGuestUser()) {
						holder.shareButton = (Button) rowView.findViewById(R.id.rentatix_share_aura_button);
						holder.shareButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								showShareDialog(position);
							}
						});
						rowView.findViewById(R.id.rentatix_share_aura_button_linear_layout).setVisibility(View.VISIBLE);
					}

					rowView.setTag(holder);
				} else {
					// convertView is reused only when its id marks it as a collapsed row; an
					// expanded row handed back by the list is replaced.
					if(convertView == null || convertView.getId() != R.id.rentatix_row_layout ) {
						LayoutInflater inflater = LayoutInflater.from(parent.getContext());
						rowView = inflater.inflate(R.layout.rentatix_anywhereslistviewlayout, null);
						holder = new ViewHolder();
						holder.text = (TextView) rowView.findViewById(R.id.rentatix_list_text);
						holder.icon = (ImageView) rowView.findViewById(R.id.rentatix_icon);
						rowView.setTag(holder);
					} else {
						rowView = convertView;
						holder = (ViewHolder) rowView.getTag();
					}
				}

				if (anywhere.getIconImage() != null) {
					if (isCurrentlyExpanded) {
						// The expanded row asks for a 300 by 225 drawable, while collapsed rows
						// use the default normalized size.
						holder.icon.setImageDrawable(anywhere.getNormalizedDrawableForContextWithSize(parent.getContext(), 300, 225));
					} else {
						holder.icon.setImageDrawable(anywhere.getNormalizedDrawableForContext(parent.getContext()));
					}
				}

				holder.icon.setOnTouchListener(new View.OnTouchListener() {

					public boolean onTouch(View v, MotionEvent event) {

						// Returning false leaves the touch unconsumed, so the list still receives
						// the row click.
						return false;
					}
				});
				holder.icon.setVisibility(View.VISIBLE);
				holder.text.setText(anywhere.getName());
			} else {
				// This spacer has view type 1 in getItemViewType, so the list never recycles it as
				// a content row.
				rowView = new View(parent.getContext());
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.FILL_PARENT, 30);
				rowView.setLayoutParams(params);
			}
			return rowView;
		}

		@Override
		public int getItemViewType(int position) {
			Happening anywhere = getItem(position); 
			// Type 0 is a Happening row and type 1 is the null spacer, which matches the two types
			// from getViewTypeCount.
			return (anywhere != null) ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Caches a row's child views in its tag; shareButton is set only for expanded rows that
		 * show sharing.
		 */
		private class ViewHolder {
			TextView text;
			Button shareButton;
			ImageView icon;

		}
	}
}
