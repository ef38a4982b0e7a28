package com.drareno.sapp;

import android.media.MediaRecorder;
import java.io.FileOutputStream;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/** A MediaRecorder as a device has it: stopping a recording leaves the recorded file at the output path (AMR, silence). */
@Implements(MediaRecorder.class)
public class DeviceMediaRecorder extends ShadowMediaRecorder {
	/**
	 * Kept because stop() writes the file at this path; it stays null until setOutputFile is
	 * called, and stop() then throws.
	 */
	private String path;

	@Implementation
	@Override
	protected void setOutputFile(String path) {
		this.path = path;
		super.setOutputFile(path);
	}

	@Implementation
	@Override
	protected void stop() {
		super.stop();
		// The file is written only after the base stop, and an unwritable path fails the test as
		// IllegalStateException. Size: 6 header bytes plus 50 frames of 14 bytes, 6 + 700 = 706
		// bytes.
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write("#!AMR\n".getBytes("US-ASCII"));
			for (int frame = 0; frame < 50; frame++) {
				out.write(new byte[] {0x7c, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
