package com.zenlebex.serge.library;

public class AppInfo {
    /**
     * Placeholder identifiers must be replaced before use; the key array holds 64 bytes.
     */
    public static final String SpeechKitAppId = "YOUR_SPEECHKIT_APP_ID";  // REQUIRED: Obtain your Application ID during registration.
    public static final byte[] SpeechKitApplicationKey = new byte[64];   // REQUIRED: Obtain your Application Key during registration.
    public static final String SpeechKitServer = "65.124.114.176";           // Same as above
    public static final int SpeechKitPort = 443;                                 // Same as above
    public static final boolean SpeechKitSsl = false;                               // Same as above
}
