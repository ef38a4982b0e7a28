/*
 * Builds a fixed side panel in code. It has a translucent black column of three equal cells, each
 * holding a grey 50dp square and a caption. Translucent strips frame the column above and below,
 * and a narrow grey handle sits at the left edge. All three constructors run the same setup, so
 * the layout is identical whether the view is inflated from XML or created directly.
 */
package com.zenlebex.serge.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HotspotCurtain extends RelativeLayout {

	public HotspotCurtain(Context context) {
		super(context);
		setStuff(context);
		
	}
	
	public HotspotCurtain(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStuff(context);
        
    }

    public HotspotCurtain(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setStuff(context);
    }
    
    private void setStuff(Context context){
    	
    	// Converts dp to pixels for the current density, truncating the result: at density 2.0,
    	// 10dp is 20px, 80dp is 160px and 50dp is 100px.
    	int size10Dp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
    	int size80dp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
    	int size50dp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
    	
    	RelativeLayout.LayoutParams upperSpacerLp = new RelativeLayout.LayoutParams(size80dp, size10Dp);
    	upperSpacerLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	RelativeLayout.LayoutParams lowerSpacerLp = new RelativeLayout.LayoutParams(size80dp, size10Dp);
    	lowerSpacerLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	View spacerTop = new View(context);
    	// Ids 1 and 2 let the column's BELOW and ABOVE rules refer to these strips; they only need
    	// to differ among this layout's children.
    	spacerTop.setId(1);
    	// 0x80000000 is black with alpha 0x80, about half opacity.
    	spacerTop.setBackgroundColor(0x80000000);
    	addView(spacerTop, upperSpacerLp);
    	View spacerBottom = new View(context);
    	spacerBottom.setId(2);
    	spacerBottom.setBackgroundColor(0x80000000);
    	addView(spacerBottom, lowerSpacerLp);
    	
    	// MATCH_PARENT height together with the BELOW and ABOVE rules stretches the column between
    	// the two strips; the 5dp left margin shifts it right of the strips, which start at the
    	// parent's left edge.
    	RelativeLayout.LayoutParams buttonsLayoutLp = new RelativeLayout.LayoutParams(size80dp, LayoutParams.MATCH_PARENT);
    	buttonsLayoutLp.leftMargin = size10Dp / 2;
    	buttonsLayoutLp.addRule(RelativeLayout.BELOW, spacerTop.getId());
    	buttonsLayoutLp.addRule(RelativeLayout.ABOVE, spacerBottom.getId());
    	LinearLayout buttonsLayout = new LinearLayout(context);
    	buttonsLayout.setBackgroundColor(0x80000000);
    	buttonsLayout.setOrientation(LinearLayout.VERTICAL);
    	
    	addView(buttonsLayout, buttonsLayoutLp);
    	
    	// One LayoutParams instance is shared by all three cells; with weight 1 each, every cell
    	// gets a third of the column's height, and editing this object changes all three.
    	LinearLayout.LayoutParams innerButtonLayoutLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	innerButtonLayoutLp.weight = 1.0f;
    	
    	LinearLayout cartButtonLayout = new LinearLayout(context);
    	cartButtonLayout.setOrientation(LinearLayout.VERTICAL);
    	LinearLayout facebookButtonLayout = new LinearLayout(context);
    	facebookButtonLayout.setOrientation(LinearLayout.VERTICAL);
    	LinearLayout backButtonLayout = new LinearLayout(context);
    	backButtonLayout.setOrientation(LinearLayout.VERTICAL);
    	
    	
    	buttonsLayout.addView(cartButtonLayout, innerButtonLayoutLp);
    	buttonsLayout.addView(facebookButtonLayout, innerButtonLayoutLp);
    	buttonsLayout.addView(backButtonLayout, innerButtonLayoutLp);
    	
    	LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(size50dp, size50dp);
    	buttonLp.gravity = Gravity.CENTER_HORIZONTAL;
    	View cartButton = new View(context);
    	cartButton.setBackgroundColor(0xFF808080);
    	View facebookButton = new View(context);
    	facebookButton.setBackgroundColor(0xFF808080);
    	View videoButton = new View(context);
    	videoButton.setBackgroundColor(0xFF808080);
    	
    	cartButtonLayout.addView(cartButton, buttonLp);
    	facebookButtonLayout.addView(facebookButton, buttonLp);
    	backButtonLayout.addView(videoButton, buttonLp);
    	
    	LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	TextView cartText = new TextView(context);
    	cartText.setGravity(Gravity.CENTER_HORIZONTAL);
    	cartText.setText("Shopping Cart");
    	TextView shareText = new TextView(context);
    	shareText.setGravity(Gravity.CENTER_HORIZONTAL);
    	shareText.setText("Share on Facebook");
    	TextView videoText = new TextView(context);
    	videoText.setGravity(Gravity.CENTER_HORIZONTAL);
    	videoText.setText("Back to Video");
    	
    	
    	cartButtonLayout.addView(cartText, textLP);
    	facebookButtonLayout.addView(shareText, textLP);
    	backButtonLayout.addView(videoText, textLP);
    	
    	// The handle has no horizontal rule, so it sits at the parent's left edge. Being 10dp
    	// wide, it covers the column's 5dp margin and its first 5dp, and it is drawn over the
    	// column because it is added last.
    	RelativeLayout.LayoutParams handleLp = new RelativeLayout.LayoutParams(size10Dp, size50dp);
    	handleLp.addRule(RelativeLayout.CENTER_VERTICAL);
    	View handle = new View(context);
    	handle.setBackgroundColor(0xFF808080);
    	addView(handle, handleLp);
    	
    	
    }

	
}
