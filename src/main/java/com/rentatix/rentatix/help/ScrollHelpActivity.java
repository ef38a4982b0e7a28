/*
 * Shows the help pages as horizontally swiped WebViews inside a HorizontalPager, loading one entry
 * of helpPages into each pager child. helpPageTitles keeps the window title matched to the visible
 * page. The first page comes from the "helpStartType" extra sent by HelpMainActivity; each code
 * maps to the index of the first page of its topic. The done button ends with CALLED_DONE so that
 * the caller closes as well.
 */
package com.rentatix.rentatix.help;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.ui.ApplicationTheme;
import com.rentatix.rentatix.ui.RentatixWindowView;
import com.deezapps.widget.HorizontalPager;

import java.util.Arrays;
import java.util.List;

public class ScrollHelpActivity extends Activity {
	private final static ALog log= new ALog("help");
	
	/**
	 * Start-type codes carried in the "helpStartType" extra. GETTING_STARTED has no branch in
	 * onCreate and falls through to index 0, which is already its first page.
	 */
	public static int GETTING_STARTED = 101;
	public static int TUTORIAL = 102;
	public static int WHAT_IS_AN_AURA = 103;
	public static int WHAT_IS_AN_ANYWHERE = 104;
	public static int WHAT_IS_A_HAPPENING = 105;
	public static int WHAT_IS_A_CHANNEL = 106;
	public static int MAKE_AURA = 107;
	public static int VIEW_AURA = 108;
	public static int DELETING_AURA = 109;
	public static int SHARING_AURAS = 110;
	public static int FURTHER_HELP = 111;
	public static int WONT_WORK = 112;
	
	/**
	 * Result code for the done button; 20 differs from RESULT_OK (-1) and RESULT_CANCELED (0).
	 */
	public static int CALLED_DONE = 20;
	
	private final String assetPath = LocalFileContentProvider.URI_PREFIX + "/help/";

	/**
	 * Entry i is loaded into pager child i, so the pager layout needs at least these 19 WebView
	 * children, otherwise getChildAt returns null. The order must match helpPageTitles entry for
	 * entry.
	 */
	private final List<String> helpPages = Arrays.asList("getting-started-1.html",
			"getting-started-2.html",
			"video-tutorials-1.html",
			"aura-1.html",
			"anywhere-2.html",
			"happening-1.html",
			"channel-1.html",
			"channel-2.html",
			"make-aura-1.html",
			"make-aura-2.html",
			"make-aura-3.html",
			"view-aura-1.html",
			"view-aura-2.html",
			"view-aura-3.html",
			"deleting-aura-1.html",
			"sharing-auras-1.html",
			"sharing-auras-2.html",
			"wont-work-1.html",
			"further-help-1.html");
	
	/**
	 * Parallel to helpPages, also 19 entries, and indexed both by the snap callback's screen
	 * number and by the starting index.
	 */
	private final List<String> helpPageTitles = Arrays.asList("Getting Started",
			"Getting Started",
			"Tutorials",
			"What is an Aura?",
			"What is a Super Aura?",
			"What is a Location Aura?",
			"What is a Channel?",
			"What is a Channel?",
			"Making Auras",
			"Making Auras",
			"Making Auras",
			"Viewing Auras",
			"Viewing Auras",
			"Viewing Auras",
			"Deleting Auras",
			"Sharing Auras",
			"Sharing Auras",
			"Can't get it to work?",
			"Getting extra help");

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ApplicationTheme.setTitleBarTheme(this);
		
		setContentView(R.layout.rentatix_scrollhelplayout);
		
		// Stays 0, the first getting-started page, when there are no extras or the code is not
		// recognised.
		int initialScreen = 0;
		
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			// The display width is only logged and does not affect the layout.
			Display display = getWindowManager().getDefaultDisplay(); 
			int width = display.getWidth();
			
			log.debug("screen width = " + width);
			
			// getInt gives 0 when the key is absent, which matches no code, so the start index
			// stays 0.
			int helpStartType = extras.getInt("helpStartType");
			// For example, MAKE_AURA (107) maps to 8, which is "make-aura-1.html" titled "Making
			// Auras", and VIEW_AURA (108) maps to 11, "view-aura-1.html".
			if(helpStartType == TUTORIAL)
				initialScreen = 2;
			else if(helpStartType == WHAT_IS_AN_AURA)
				initialScreen = 3;
			else if(helpStartType == WHAT_IS_AN_ANYWHERE)
				initialScreen = 4;
			else if(helpStartType == WHAT_IS_A_HAPPENING)
				initialScreen = 5;
			else if(helpStartType == WHAT_IS_A_CHANNEL)
				initialScreen = 6;
			else if(helpStartType == MAKE_AURA)
				initialScreen = 8;
			else if(helpStartType == VIEW_AURA)
				initialScreen = 11;
			else if(helpStartType == DELETING_AURA)
				initialScreen = 14;
			else if(helpStartType == SHARING_AURAS)
				initialScreen = 15;
			else if(helpStartType == WONT_WORK)
				initialScreen = 17;
			else if(helpStartType == FURTHER_HELP)
				initialScreen = 18;

		}
		
		HorizontalPager pager = (HorizontalPager)findViewById(R.id.rentatix_pager);
		// Each time the pager settles on a screen, the title is set from the same index as the
		// page list.
		pager.setOnSnapListener( new HorizontalPager.OnSnaplListener() {
			
			@Override
			public void onSnap( int currentScreen ) {
				((RentatixWindowView)findViewById(R.id.rentatix_container)).setTitle(helpPageTitles.get(currentScreen));
			}
		});
		
		for( int i = 0; i < helpPages.size(); i++ ){
			WebView webView = (WebView)pager.getChildAt(i);
			webView.loadUrl(assetPath + helpPages.get(i));

			webView.setVerticalScrollBarEnabled(false);
		}
		// The title for the starting page is then set directly from the same index.
		pager.setCurrentScreen(initialScreen);
		
		RentatixWindowView window = (RentatixWindowView)findViewById(R.id.rentatix_container);
		window.setTitle(helpPageTitles.get(initialScreen));

		// HelpMainActivity closes too when this screen finishes with CALLED_DONE
		findViewById(R.id.rentatix_helpDoneButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(CALLED_DONE);
				finish();
			}
		});


	}
			

}
