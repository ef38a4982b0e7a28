package com.rentatix.rentatix.ui;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import com.rentatix.rentatix.ErrorDialog;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.interfaces.DataManagerCallback;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Class used for searching for / displaying auras. ListActivity implementation
 * and contains default behavior for a search request response - does the job
 * launch then simply populates the list with the results. Override
 * getResultsFromJSON to customize further.
 *
 */
public abstract class SearchResultList<ListItemType> extends ListActivity
    implements DataManagerCallback, SearchManager.OnCancelListener {
  protected static final ObjectMapper jsonMapper = new ObjectMapper();
       
  private ArrayAdapter<ListItemType> adapter;
  
  /**
   * Minus one until a search has been started.
   */
  private int searchJobId = -1;
  
  protected ProgressDialog progressDialog;
  
  
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.rentatix_augmentationsearch);
    
    // Create list
    adapter = createListAdapter();
    
    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    searchManager.setOnCancelListener(this);
        
    setListAdapter(adapter);
       
    handleIntent(getIntent());
  }
  
  @Override
  protected void onDestroy() {
      super.onDestroy();
      
      // Only a dialog still showing means the search is still running, so only then is the job
      // cancelled.
      if (progressDialog != null && progressDialog.isShowing()) 
      {
          progressDialog.dismiss();
          AppContext.getAppContext().getDataManager().cancelDownloadJob(searchJobId);
      }
  }
  
  
  @Override
  protected void onNewIntent(Intent intent) {
    setIntent(intent);
    handleIntent(intent);
  }

  /**
   * Handles an incoming search request.
   * 
   * @param intent
   */
  private void handleIntent(Intent intent) {
    // With no action the search box is opened instead of running a search.
    if (intent.getAction() == null) onSearchRequested();
    else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
      String query = intent.getStringExtra(SearchManager.QUERY);
      doSearch(query);
    }
  }
  
  /**
   * Entry point method for queries - Brings up a progress dialog and starts the search request.
   */
  private void doSearch(String searchText) {
    progressDialog = ProgressDialog.show(this, getString(R.string.rentatix_wait_message), getString(R.string.rentatix_retrieve_message), true );
    // Cancelling the dialog cancels the job and closes the activity.
    progressDialog.setCancelable(true);
    progressDialog.setOnCancelListener(
        new DialogInterface.OnCancelListener() {      
            @Override
            public void onCancel(DialogInterface dialog) {
                AppContext.getAppContext().getDataManager().cancelDownloadJob(searchJobId);
                finish();
            }
        });
    
    // The dialog is shown before the request starts, so callbacks can assume progressDialog is
    // set.
    searchJobId = initateSearchRequest(searchText);
  }
 
  @Override
  public void onCancel() {
    this.finish();
  }

  /**
   * Initiates request to fetch data for search text, asynchronous 
   * Returns the job ID.
   */
  protected abstract int initateSearchRequest(String searchQuery);

  /**
   * Call back from the data manager, parse the results into some format used by
   * list adaptor and add to the adapter
   */
  @Override
  public void JobComplete(DataManagerJob job, Object result) {
    // A running search always has a shown progress dialog; progressDialog must not be null here.
    getResultsFromJSON((String) result, adapter);
    
    if (progressDialog.isShowing()) progressDialog.dismiss();
  }

  /**
   * Call back from data manager if search request has failed. At the moment it
   * just displays a message.
   */
  @Override
  public void JobAbandoned(DataManagerJob job) { 
    
    try {
      // The activity may already be finishing, in which case the dialog cannot be attached to a
      // window.
      showDialog(job.getFailureMessageId());
    }
    catch (WindowManager.BadTokenException ex) {
      // The original activity has finished. Ignore,
    }
        
    if (progressDialog.isShowing()) progressDialog.dismiss();
  } 
  
  @Override
  protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      // Any button on the error dialog closes the activity.
      DialogInterface.OnClickListener exitOnClickListener = new DialogInterface.OnClickListener() { 
          public void onClick(DialogInterface dialog, int whichButton) { finish();}; 
      }; 
      
      ErrorDialog errDialog = new ErrorDialog(this, id, exitOnClickListener);
      dialog = errDialog.create();  
      return dialog;
  }
  

  /**
   * Utility function for populating adapter with results from JSON object
   */
  protected abstract void getResultsFromJSON(String jsonString, ArrayAdapter<ListItemType> adapter);
  	  
  /**
   * Must create an adapter, will be assigned to this list.
   */
  protected abstract ArrayAdapter<ListItemType> createListAdapter();

  
}
