package com.rentatix.rentatix;

import android.content.Context;
import android.content.Intent;

import com.rentatix.rentatix.application.AppProperties;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RentatixIntentFactory {

    /**
     * This method provides the intent to launch the Rentatix view.  To launch the Rentatix view,
     *   use Context.startActivity() or startActivityForResult() and pass the intent returned
     *   by this method.
     * @param context This is the context of the invoking activity.
     * @param userAgentName This is the tag used to tell the Rentatix servers which client is in use.
     *   Must be between 1 and 128 characters long.
     * @param versionNumber This is the version number for the client. Example:
     *   <code>"3.4.1"</code>. Must be of the form <code>number.number.number</code> where number
     *   is a non-negative integer.
     * @param portraitOrientationTrack If <code>true</code>, then the camera will track in portrait
     *   orientation only.
     * @return An intent that can be launched to open the Rentatix view.
     */
    public static Intent getRentatixLaunchIntent(Context context, String userAgentName,
            String versionNumber, boolean portraitOrientationTrack) {
        // The dot does not match line terminators, so a name holding a newline is rejected too, as
        // is the empty string; the message only mentions length.
        Pattern stringSizePattern = Pattern.compile(".{1,128}");
        Matcher m = stringSizePattern.matcher(userAgentName);
        if (!m.matches()) {
            throw new UnsupportedOperationException("Invalid user agent name - too long");
        }

        // Each part needs at least one digit; leading zeros and very large numbers are accepted,
        // e.g. "03.10.999999".
        Pattern versionPattern = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+");
        m = versionPattern.matcher(versionNumber);
        if (!m.matches()) {
            throw new UnsupportedOperationException("Invalid version number - must be in the form"
                    + " number.number.number");
        }

        // Both values are stored in shared static fields, so they apply to every later launch
        // until another call replaces them.
        AppProperties.USER_AGENT_TAG = userAgentName;
        AppProperties.APP_VERSION = versionNumber;

        AppProperties.DISPLAY_IN_PORTRAIT = portraitOrientationTrack;
        // Turning portrait tracking on forces CENTRE_CAM_VERT off, but turning it off leaves
        // CENTRE_CAM_VERT as the last call set it.
        if (portraitOrientationTrack) {
            AppProperties.CENTRE_CAM_VERT = false;
        }

        return new Intent(context, MainActivity.class);
    }

    /**
     * This method provides the intent to launch the Rentatix view.  To launch the Rentatix view,
     *   use Context.startActivity() and pass the intent returned by this method.
     * @param context This is the context of the invoking activity.
     * @param userAgentName This is the tag used to tell the Rentatix servers which client is in use.
     *   Must be between 1 and 128 characters long.
     * @param versionNumber This is the version number for the client. Example:
     *   <code>"3.4.1"</code>. Must be of the form <code>number.number.number</code> where number
     *   is a non-negative integer.
     * @return An intent that can be launched to open the Rentatix view.
     */
    @Deprecated
    public static Intent getRentatixLaunchIntent(Context context, String userAgentName,
            String versionNumber) {
        // Delegates with portrait tracking off, which also resets DISPLAY_IN_PORTRAIT for later
        // launches.
        return getRentatixLaunchIntent(context, userAgentName, versionNumber, false);
    }
}
