package com.selteria.zxing;

/**
 * What the barcode scanner app sent back: the scanned text, or null when the scan was cancelled.
 */
public class ZxingIntentResult {
	private final String contents;

	/**
	 * Package-private, so only ZxingIntegrator makes these.
	 */
	ZxingIntentResult(String contents) {
		this.contents = contents;
	}

	public String getContents() {
		return contents;
	}
}
