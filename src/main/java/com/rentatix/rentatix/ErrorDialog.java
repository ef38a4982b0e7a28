/*
 * Builds an alert dialog that shows one message, from a string resource or from plain text, with a
 * single OK button. setCancelable(false) means the back key or a touch outside does not close it.
 * Callers still call create() or show() on the builder.
 */
package com.rentatix.rentatix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ErrorDialog extends AlertDialog.Builder {
	public ErrorDialog(Context context) {
		super(context);
	}
	
	public ErrorDialog(Context context, int textStringResource, DialogInterface.OnClickListener okListener) {
		super(context);
		setCancelable(false);
		setMessage(textStringResource);
		setPositiveButton(R.string.rentatix_ok, okListener);
	}
	
	public ErrorDialog(Context context, int textStringResource) {
		// The empty listener means OK just closes the dialog.
		this(context, textStringResource, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {}
		});
	}
	
	public ErrorDialog(Context context, String text, DialogInterface.OnClickListener okListener) {
		super(context);
		setCancelable(false);
		setMessage(text);
		setPositiveButton(R.string.rentatix_ok, okListener);
	}
	
	public ErrorDialog(Context context, String text) {
		this(context, text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {}
		});
	}
}
