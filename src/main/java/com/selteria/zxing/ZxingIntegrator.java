package com.selteria.zxing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Asks the barcode scanner app to scan, and reads the text it sends back.
 */
public class ZxingIntegrator {
	/**
	 * parseActivityResult claims every result with this code, so the calling activity must not use
	 * it for other requests. It fits in 16 bits.
	 */
	private static final int REQUEST_CODE = 0xc0de;

	private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
	private static final String SCANNER_PACKAGE = "com.google.zxing.client.android";

	/**
	 * Starts the scanner app for a result; if no scanner app is installed, offers to get it and
	 * returns that dialog, else returns null.
	 */
	public static AlertDialog initiateScan(final Activity activity) {
		Intent intent = new Intent(SCAN_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			activity.startActivityForResult(intent, REQUEST_CODE);
			return null;
		} catch (ActivityNotFoundException e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Install Barcode Scanner?");
			builder.setMessage("This application requires Barcode Scanner. Would you like to install it?");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SCANNER_PACKAGE));
					try {
						activity.startActivity(market);
					} catch (ActivityNotFoundException noMarket) {
						dialog.cancel();
					}
				}
			});
			builder.setNegativeButton("No", null);
			return builder.show();
		}
	}

	/**
	 * Returns null for a result of another request; a cancelled scan gives a result whose contents
	 * are null.
	 */
	public static ZxingIntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != REQUEST_CODE) {
			return null;
		}
		// A RESULT_OK without an intent is treated the same as a cancelled scan.
		if (resultCode == Activity.RESULT_OK && intent != null) {
			return new ZxingIntentResult(intent.getStringExtra("SCAN_RESULT"));
		}
		return new ZxingIntentResult(null);
	}
}
