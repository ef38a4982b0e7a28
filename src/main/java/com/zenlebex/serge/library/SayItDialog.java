/*
 * A dialog that records microphone audio to a fixed file on external storage while shown. Done
 * stops the recorder, reads the whole file into a byte array, deletes it and closes the dialog.
 * Cancel deletes the file and leaves the result null. show() starts recording before the dialog
 * appears, and a background thread enables Done 800 ms later. Callers read getResult() and
 * getErrorMessage() once the dialog is gone.
 */
package com.zenlebex.serge.library;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SayItDialog extends Dialog {

	/**
	 * Created once in the constructor, configured in start(), and released by stop() or
	 * stopAndDeletee(). Each dialog therefore records at most once.
	 */
	private MediaRecorder recorder;
	private String fullPathAndName;
	private RelativeLayout rootLayout;
	private TextView statusText;
	private Button doneBtn;
	private Button cancelBtn;
	/**
	 * Null until Done reads the file successfully. Cancel sets it back to null explicitly.
	 */
	private byte[] result;
	private String errorMessage;
	/**
	 * Set only by the Cancel button, and makes getErrorMessage() report no error.
	 */
	private boolean canceled;
	/**
	 * Lets show() cancel the dialog after super.show(), since start() runs before the dialog is
	 * showing.
	 */
	private boolean startFailed;
	
	public SayItDialog(Context context, Drawable nuanceLogo) {
		super(context);
		setTitle("Say it!");
		
		recorder = new MediaRecorder();
		rootLayout = new RelativeLayout(context);
		setContentView(rootLayout);
		
		RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		statusText = new TextView(context);
		// Ids 101 to 103 let the BELOW and RIGHT_OF rules refer to sibling views. Widths and
		// margins below are raw pixels, not dp.
		statusText.setId(101);
		statusText.setTextColor(Color.WHITE);
		rootLayout.addView(statusText, tlp);
		statusText.setText("Please wait");
		
		RelativeLayout.LayoutParams buttonLp1 = new RelativeLayout.LayoutParams(150, RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonLp1.addRule(RelativeLayout.BELOW, statusText.getId());
		buttonLp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		buttonLp1.topMargin = 10;
		buttonLp1.leftMargin = 10;
		buttonLp1.rightMargin = 10;
		doneBtn = new Button(context);
		doneBtn.setId(102);
		doneBtn.setText("Done");
		rootLayout.addView(doneBtn, buttonLp1);
		doneBtn.setEnabled(false);
		doneBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The recorder is stopped before the file is read so its output is complete.
				stop();
				doneBtn.setEnabled(false);
				try {
					File file = new File(fullPathAndName);
					byte[] bytes = new byte[(int) file.length()];
					FileInputStream fis = new FileInputStream(file);
					fis.read(bytes);
					SayItDialog.this.result = bytes;
					file.delete();
					// Only reached if the read succeeds. On any exception the dialog stays open,
					// with Done disabled and an error message set.
					cancel();
				} catch(Exception e) {
					errorMessage = "Error recording audio";
				}
				
			}
		});
		
		RelativeLayout.LayoutParams buttonLp2 = new RelativeLayout.LayoutParams(150, RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonLp2.addRule(RelativeLayout.BELOW, statusText.getId());
		buttonLp2.addRule(RelativeLayout.RIGHT_OF, doneBtn.getId());
		buttonLp2.topMargin = 10;
		buttonLp2.leftMargin = 10;
		buttonLp2.rightMargin = 10;
		cancelBtn = new Button(context);
		cancelBtn.setId(103);
		cancelBtn.setText("Cancel");
		rootLayout.addView(cancelBtn, buttonLp2);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				stop();
				cancelBtn.setEnabled(false);
				doneBtn.setEnabled(false);
				try {
					File file = new File(fullPathAndName);
					byte[] bytes = new byte[(int) file.length()];
					FileInputStream fis = new FileInputStream(file);
					fis.read(bytes);
					file.delete();
				} catch(Exception e) {}
				// Set whether or not deleting the file succeeded, because exceptions above are
				// ignored.
				canceled = true;
				SayItDialog.this.result = null;
				cancel();
				
			}
		});
		
		ImageView nuanceLogoView = new ImageView(getContext());
		nuanceLogoView.setImageDrawable(nuanceLogo);
		RelativeLayout.LayoutParams bottomLp = new RelativeLayout.LayoutParams(144, 72);
		bottomLp.addRule(RelativeLayout.BELOW, doneBtn.getId());
		bottomLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		bottomLp.topMargin = 10;
		bottomLp.leftMargin = 10;
		bottomLp.rightMargin = 10;
		rootLayout.addView(nuanceLogoView, bottomLp);
	}
	
	@Override
	public void show() {
		// Recording starts before the dialog appears, and a failure in start() cancels the dialog
		// once it is shown.
		start();
		super.show();
		if (startFailed) {
			cancel();
		}
	}
	
	private void start() {
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		// One fixed file name, so each recording overwrites the last one.
		fullPathAndName = Environment.getExternalStorageDirectory().getAbsolutePath()+"/sergeSayItAudio.amr";
		try {
			recorder.setOutputFile(fullPathAndName);
			recorder.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			errorMessage = "Could not access storage";
			startFailed = true;
			cancel();
			return;
		}
		try {
			recorder.start();
		} catch(RuntimeException e) {
			e.printStackTrace();
			errorMessage = "Could not start recording audio";
			startFailed = true;
			cancel();
			return;
		}
		
		// enable the done button only after the recorder has had a moment to start
		new Thread(new Runnable() {
			
			public void run() {
				try {
					// The status and button updates are posted to the views because this thread is
					// not the UI thread.
					Thread.sleep(800);
					statusText.post(new Runnable() {
						
						public void run() {
							statusText.setText("Listening...");
							
						}
					});
					doneBtn.post(new Runnable() {
						
						public void run() {
							doneBtn.setEnabled(true);
							
						}
					});
				} catch (InterruptedException e) {
					errorMessage = "Error recording audio";
				}
				
				
			}
		}).start();
	}
	
	/**
	 * Releases the recorder, so it cannot record again. Exceptions, such as stop() on a recorder
	 * that never started, are only logged.
	 */
	public void stop() {
		try {
			recorder.stop();
			recorder.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletion shares the try block, so if stop() or release() throws, the file is not deleted.
	 */
	public void stopAndDeletee() {
		try {
			recorder.stop();
			recorder.release();
			File file = new File(fullPathAndName);
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public byte[] getResult() {
		return result;
	}

	public String getErrorMessage() {
		// Returns null after a user cancel even if an error was recorded earlier.
		return canceled ? null : errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	
	
}
