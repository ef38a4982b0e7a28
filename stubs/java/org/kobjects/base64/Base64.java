// Stands in for kobjects' Base64 (bundled with ksoap2-android): encodes bytes as one Base64 line.
package org.kobjects.base64;

public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
