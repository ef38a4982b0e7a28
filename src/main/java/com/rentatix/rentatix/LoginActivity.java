/*
 * Runs the registration form shown while the data manager reports a super-guest user; any other
 * user makes the activity finish at once with RESULT_OK. A submit, by button or by Enter in the
 * email field, validates username, password and email, then registers logonHandler, shows a
 * non-cancelable progress dialog and calls attemptLogin. attemptLogin fetches happenings through
 * requestMyAnywheres, invalidates the tracker cache for each one's link id and then requests
 * creation of the user. logonHandler then either finishes with RESULT_OK after passing the old and
 * new usernames on, or re-enables the button and shows an error dialog.
 */
package com.rentatix.rentatix;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.application.TrackerAndHappeningDownloader;
import com.rentatix.rentatix.data.DataManager;
import com.rentatix.rentatix.data.DataManagerJob;
import com.rentatix.rentatix.interfaces.DataManagerCallback;
import com.rentatix.rentatix.interfaces.SessionManagerLogonEvents;
import com.rentatix.rentatix.interfaces.TrackerInterface;
import com.rentatix.rentatix.ui.ApplicationTheme;
import com.rentatix.rentatix.ui.RentatixWindowView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends Activity {

	/**
	 * Negative, so it cannot collide with the string resource ids that onCreateDialog also uses as
	 * dialog ids. removeDialog on this id makes the next showDialog build a fresh progress dialog.
	 */
	private static final int PROGRESS_DIALOG_ID = -1;

	/**
	 * currentUsername is the data manager's username read when the form opens. newUsername is set
	 * to the typed username just before the create-user request. Both are passed to
	 * performPostRenameEvents on success.
	 */
	private String currentUsername;
	private String newUsername;

	/**
	 * Result code set when the user backs out. It equals Activity.RESULT_FIRST_USER, so it is
	 * distinct from RESULT_OK and RESULT_CANCELED.
	 */
	public static int RESULT_LOGIN_CANCELLED = RESULT_FIRST_USER;

	private Button actionBtn;
	private RentatixWindowView windowView;
	
	private enum ValidationCode {
		EX_NONE, EX_INVALID_EMAIL, EX_INVALID_USERNAME, EX_INVALID_PASSWORD 
	}
	
	/**
	 * Set by the validators as they run. After validate returns false it holds the code of the
	 * check that failed, because && stops at the first false and a failing check sets its own code
	 * last. Its value after a true result carries no meaning.
	 */
	private ValidationCode errorCode = ValidationCode.EX_NONE;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        ApplicationTheme.setTitleBarTheme(this);
        final DataManager dataService = AppContext.getAppContext().getDataManager();

        // Only a super-guest user sees the form. Anyone else is treated as already signed in, and
        // the activity returns RESULT_OK without setting a layout.
        if ( !dataService.isSuperGuestUser() )
        {
        	setResult(RESULT_OK);
            finish();
        }
        else
        {
    		// Captured before any registration so the old name can be passed along with the new
    		// one to performPostRenameEvents.
    		currentUsername = dataService.getUsername();

    		setContentView(R.layout.rentatix_login);
    		windowView = (RentatixWindowView) findViewById(R.id.rentatix_container);
    		windowView.setTitle(getString(R.string.rentatix_Register));

    		final EditText etxtPassword = (EditText) findViewById(R.id.rentatix_txt_password);
    		
    		//Email field's keypress listener allows for submission of the form when Enter is pressed
    		final EditText etxtEmail = (EditText)findViewById(R.id.rentatix_txt_email);
    		View.OnKeyListener keyListener = new View.OnKeyListener(){
    			public boolean onKey(View v, int keyCode, KeyEvent event) {
    				// Acting only on ACTION_DOWN keeps the matching key-up from submitting a
    				// second time. Returning false for every other key lets the field handle
    				// normal typing. actionBtn is assigned further down, but it is read only when
    				// a key arrives.
    				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))
    				{
    					//hide keyboard
    					hideKeyboard();

    					//focus the sign in button before clicking it
    					actionBtn.requestFocus();

    					actionBtn.performClick();
    					return true;
    				}	
    				else
    				{
    					return false;
    				}
    			}
    		};
    		etxtEmail.setOnKeyListener(keyListener);

    		actionBtn = (Button) findViewById(R.id.rentatix_btnAction);
    		
    		actionBtn.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View view)      
    			{
    				//don't allow further button clicks
    				actionBtn.setEnabled(false);
    				
    				// The button stays disabled for the whole attempt. It is re-enabled here on a
    				// validation failure, or later by logonFailed, a JobAbandoned callback or the
    				// exception path in attemptLogin.
    				if ( !validate() )
    				{
    					actionBtn.setEnabled(true);
    					// Dialog ids are the message string resource ids, and onCreateDialog
    					// builds an ErrorDialog for each.
    					if ( errorCode == ValidationCode.EX_INVALID_USERNAME )
    					{
    						showDialog(R.string.rentatix_InvalidUsername);
    					}
    					else if ( errorCode == ValidationCode.EX_INVALID_PASSWORD )
    					{
    						showDialog(R.string.rentatix_InvalidPassword);
    					}
    					else if ( errorCode == ValidationCode.EX_INVALID_EMAIL )
    					{
    						showDialog(R.string.rentatix_InvalidEmailAddress);    				
    					}
    				}
    				else
    				{
    					// Registered before attemptLogin starts any request. logonSucceeded,
    					// logonFailed and the abandoned-job path each unregister it.
    					dataService.registerSessionEventsListener(logonHandler);
    					showDialog(PROGRESS_DIALOG_ID); // displays a "please wait" dialog
    					attemptLogin();
    				}
    				
    			}
    		});

        }
    }
	
	/**
	 * Hides the soft keyboard using the window token of each of the three fields. Both the Enter
	 * handler and attemptLogin call it.
	 */
	private void hideKeyboard()
	{
		//hide keyboard
		EditText usernameet = (EditText) findViewById(R.id.rentatix_txt_username);
		EditText etxtPass = (EditText) findViewById(R.id.rentatix_txt_password);
		EditText etxtEmail = (EditText)findViewById(R.id.rentatix_txt_email);
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		imm.hideSoftInputFromWindow(etxtPass.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(etxtEmail.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(usernameet.getWindowToken(), 0);	
	}

	/**
	 * Checks run in the order username, password, email and stop at the first failure, so at most
	 * one error dialog is shown per attempt.
	 */
	protected boolean validate()
    {
    	boolean ret = isValidUsername() && isValidPassword() && isValidEmail();
    	return ret;
    }
    
	private boolean isValidEmail()
	{
		final EditText etxtEmail = (EditText)findViewById(R.id.rentatix_txt_email); 
	
		//if email blank, ignore validation and return true
		if(etxtEmail.getText().length() == 0)
		{
			return true;
		}
		
		// check email validity with a regex
		Pattern patternObj = Pattern
				.compile("\\s|^[^\\s@]+@[^\\s@]+(\\.[^\\s@.]+)*\\.[A-Za-z]{2,4}$");

		Matcher matcherObj = patternObj
				.matcher(etxtEmail.getText()); 
		
		// The code is set before the result is known. The caller reads it only when this method
		// returns false.
		errorCode = ValidationCode.EX_INVALID_EMAIL;
		return matcherObj.matches();
	}
    
    /**
     * Requires three or more characters from letters, digits, dot, underscore and hyphen across
     * the whole text. bob_1 passes, while ab and a b fail.
     */
    private boolean isValidUsername()
    {
    	Pattern patternObj = Pattern
        .compile("[A-Za-z0-9._-]{3,}"); 
		
		EditText usernameet = (EditText) findViewById(R.id.rentatix_txt_username);
		Matcher matcherObj = patternObj.matcher(usernameet.getText());
		
		// Set even on success; a later failing check overwrites it.
		errorCode = ValidationCode.EX_INVALID_USERNAME;
		
        return ( matcherObj.matches() );
    }
    
    /**
     * Any non-empty password passes, and only the failing branch sets EX_INVALID_PASSWORD.
     */
    private boolean isValidPassword()
    {	
		EditText passwordet = (EditText) findViewById(R.id.rentatix_txt_password);
		
		passwordet.getText().length();
		
		boolean ret_val;
		
        if( passwordet.getText().length() > 0 )
        {
        	ret_val = true;
        }
        else
        {
        	errorCode = ValidationCode.EX_INVALID_PASSWORD;
        	ret_val = false;
        }
        
        return ( ret_val );
    }
	
    @Override
	protected void onDestroy()
	{
		// Removes logonHandler from the data manager's session listeners in case an attempt is
		// still running when the activity is destroyed.
		final DataManager dataService = AppContext.getAppContext().getDataManager();
		dataService.unregisterSessionEventsListener(logonHandler);
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Rotates the window view's background before passing the change on to Activity.
		windowView.rotateBackground();
		super.onConfigurationChanged(newConfig);
	}

    /**
     * Builds each managed dialog the first time showDialog is called for its id, after which
     * Activity reuses it until removeDialog. Ids other than the progress one are message string
     * resources. Any unknown id, such as an unexpected messageID from logonFailed, falls back to
     * the login failure message.
     */
    @Override
	protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog;

        if (id == PROGRESS_DIALOG_ID)
        {
            ProgressDialog progDlg = new ProgressDialog(this);
            progDlg.setMessage(getResources().getString(R.string.rentatix_wait_message));
            progDlg.setIndeterminate(true);
            // Not cancelable, so the only way out of the wait state is a logon callback, an
            // abandoned anywheres job or the exception path.
            progDlg.setCancelable(false);
            dialog = progDlg;
        }
        else if (id == R.string.rentatix_loginAuthenticationError)
        {
            dialog = new ErrorDialog(this, 
                        R.string.rentatix_loginAuthenticationError).create();
        }
        else if (id == R.string.rentatix_networkError)
        {
            dialog = new ErrorDialog(this, 
                        R.string.rentatix_networkError).create();
        }
        else if (id == R.string.rentatix_loginCookieError)
        {
            dialog = new ErrorDialog(this, 
                        R.string.rentatix_loginCookieError).create();
        }
        else if (id == R.string.rentatix_databaseError)
        {
            dialog = new ErrorDialog(this, 
                        R.string.rentatix_databaseError).create();
        }
        else if (id == R.string.rentatix_basicDownloadManagerError)
        {
            dialog = new ErrorDialog(this, 
                        R.string.rentatix_basicDownloadManagerError).create();
        }
        else if (id == R.string.rentatix_InvalidUsername)
        {
            dialog = new ErrorDialog(this, 
                        R.string.rentatix_InvalidUsername).create();
        }
        else if (id == R.string.rentatix_InvalidPassword)
        {
            dialog = new ErrorDialog(this, 
                        R.string.rentatix_InvalidPassword).create();
        }
        else if (id == R.string.rentatix_InvalidUsernameOrPassword)
        {
            dialog = new ErrorDialog(this, 
                        R.string.rentatix_InvalidUsernameOrPassword).create();
        }
        else if (id == R.string.rentatix_InvalidEmailAddress)
        {
            dialog = new ErrorDialog(this, 
                        R.string.rentatix_InvalidEmailAddress).create();
        }
        else if (id == R.string.rentatix_usernameTakenError)
        {
            dialog = new ErrorDialog(this, 
                        R.string.rentatix_usernameTakenError).create();
        }
        else if (id == R.string.rentatix_LoginFailure)
        {
            dialog = new ErrorDialog(this, 
                                     R.string.rentatix_LoginFailure).create();
        }        
        else
        {
        	dialog = new ErrorDialog(this, 
                                     R.string.rentatix_LoginFailure).create();
        }
        return dialog;
    }

    /**
     * Receives logon results from the data manager. It is registered on each valid submit, and
     * each outcome unregisters it, so a later attempt registers it again. loggedOff does nothing.
     */
    private final SessionManagerLogonEvents logonHandler = new SessionManagerLogonEvents()
    {
        public void loggedOff()
        {
        }

        // The success steps run in this order: drop the progress dialog, stop listening, pass the
        // old and new usernames to performPostRenameEvents, tickle TrackerAndHappeningDownloader,
        // then return RESULT_OK and finish.
        public void logonSucceeded()
        {
        	DataManager dataService = AppContext.getAppContext().getDataManager();
            //Remove the dialog
            LoginActivity.this.removeDialog(PROGRESS_DIALOG_ID);
            dataService.unregisterSessionEventsListener(this);
            dataService.performPostRenameEvents(currentUsername, newUsername);
            TrackerAndHappeningDownloader.tickle();
            LoginActivity.this.setResult(RESULT_OK);
            
            LoginActivity.this.finish();
        }

        // messageID is used directly as a dialog id, so it must be one of the string ids
        // onCreateDialog knows, or the generic failure text appears. The error dialog is shown
        // before the progress dialog is removed.
        public void logonFailed(int messageID)
        {
        	actionBtn.setEnabled(true);
            showDialog(messageID);
            //Remove the dialog
            LoginActivity.this.removeDialog(PROGRESS_DIALOG_ID);
            DataManager dataService = AppContext.getAppContext().getDataManager();
            dataService.unregisterSessionEventsListener(this);
        }
    };

    /**
     * Sets RESULT_LOGIN_CANCELLED before the default back handling finishes the activity, so the
     * caller can tell a cancel from a success.
     */
    public void onBackPressed()
    {
    	LoginActivity.this.setResult(RESULT_LOGIN_CANCELLED);
    	super.onBackPressed();
    }

    /**
     * This is a two-step request chain. First it fetches happenings under the tag myanywheres.
     * Then, in that job's completion, it requests a link id per happening and sends the
     * create-user request with the typed username, password and email.
     */
    public void attemptLogin()
    {
    	//hide keyboard
    	hideKeyboard();
    	
        final EditText etxt_user = (EditText) findViewById(R.id.rentatix_txt_username);
        final EditText etxt_pass = (EditText) findViewById(R.id.rentatix_txt_password);
        // Username and password are read now and captured by the callbacks. The email is read
        // later, inside JobComplete.
        final String username = etxt_user.getText().toString();
        final String password = etxt_pass.getText().toString();
                
        try
        {
        	final DataManager dataManager = AppContext.getAppContext().getDataManager();

    		final DataManagerCallback getAnywheresCallback = new DataManagerCallback() {

    			public void JobComplete(DataManagerJob job,Object results)
    			{
    				// The job result is cast unchecked to a list of Happening.
    				List <Happening> auraList = ((List <Happening>) results);
    				final TrackerInterface tracker = AppContext.getAppContext().getTracker();

    				// One callback serves every link id request. Each completion invalidates the
    				// tracker cache entry for that id, and an abandoned lookup only re-enables the
    				// button.
    				DataManagerCallback getLinkIdCallback = new DataManagerCallback() {

    					public void JobComplete(DataManagerJob job,Object results)
    					{
    						String linkID = (String) results;
    	                	tracker.invalidateCache(linkID);
    	            	}
    	    				
    	            	public void JobAbandoned(DataManagerJob job)
    					{
    						actionBtn.setEnabled(true);
    					}
    	        	};
    	    			
    				// An empty list goes straight on to the create-user request.
    				for (Happening anywhere : auraList)
    				{
    					dataManager.getLinkIdForAura(getLinkIdCallback, anywhere.getUUID(), null);
    				}

    		        final EditText etxt_email = (EditText)findViewById(R.id.rentatix_txt_email);
    		        final String email = etxt_email.getText().toString();

    				// Stored before the request so logonSucceeded can pass it to
    				// performPostRenameEvents.
    				newUsername = username;
    					
    				dataManager.requestCreateUser(username, password, email);
    			}
    				
    			// The progress dialog is removed here and the listener unregistered.
    			public void JobAbandoned(DataManagerJob job)
    			{
					actionBtn.setEnabled(true);
					LoginActivity.this.removeDialog(PROGRESS_DIALOG_ID);
					dataManager.unregisterSessionEventsListener(logonHandler);
    			}
    		};

    	    dataManager.requestMyAnywheres(getAnywheresCallback, "myanywheres");
        }
        catch (Exception e)
        {
        	// Any exception while setting up the request puts the form back: the button is
        	// enabled, the generic failure is shown and the progress dialog is removed.
        	actionBtn.setEnabled(true);
        	showDialog(R.string.rentatix_LoginFailure);
            //Remove the dialog
            LoginActivity.this.removeDialog(PROGRESS_DIALOG_ID);
        }
    }	
}
