package com.rentatix.rentatix.Share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.AppProperties;
import com.rentatix.rentatix.happeningcreator.SharedUrlCreator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Static helpers that build one share Intent per channel; every variant embeds the same shared
 * link built from the share scheme and share URL properties.
 */
public class ShareAuraIntentFactory {

    /**
     * Compose a SMS message to share an Aura.
     * 
     * @param auraChannelId
     *            The channel ID associated with the aura being shared.
     * @param context
     *            The application context in which this method is being invoked.
     * @return The configured SMS share intent.
     */
    public static Intent shareAuraSMSActivity(final String auraChannelId,
            final Context context) {
        return composeSharedAuraSmsMessage(auraChannelId, context);
    }

    /**
     * Compose an email to share an Aura.
     * 
     * @param auraChannelId
     *            The channel ID associated with the aura being shared.
     * @param context
     *            The application context in which this method is being invoked.
     * @return The configured email share intent.
     */
    public static Intent shareAuraMailActivity(final String auraChannelId,
            final Context context) {
        return composeSharedAuraEmail(auraChannelId, context);
    }

    /**
     * Compose a tweet to share an Aura.
     * 
     * @param auraChannelId
     *            The channel ID associated with the aura being shared.
     * @param context
     *            The application context in which this method is being invoked.
     * @return The configured tweet share intent.
     */
    public static Intent shareAuraTweetActivity(final String auraChannelId,
            final Context context) throws UnsupportedEncodingException {
        return composeSharedAuraTweet(auraChannelId, context);
    }

    /**
     * Compose an Aura for share on facebook
     * 
     * @param auraChannelId
     *            The channel ID associated with the aura being shared.
     * @param context
     *            The application context in which this method is being invoked.
     * @return The configured facebook share intent.
     */
    public static Intent shareAuraFacebookActivity(final String auraChannelId,
            final Context context) {
        return composeSharedAuraFacebook(auraChannelId, context);
    }

    /**
     * Composes a share aura intent to send an SMS message with an Aura channel
     * id to a phone number.
     * 
     * @param auraChannelId
     *            The Aura channel ID to be shared.
     * @param context
     *            The application context.
     * @return The SMS intent to be activated.
     */
    private static Intent composeSharedAuraSmsMessage(
            final String auraChannelId, final Context context) {
        // A fresh creator per call; nothing is cached between shares.
        final SharedUrlCreator sharedUrlCreator = new SharedUrlCreator(
                AppProperties.SHARE_LINK_SCHEME, AppProperties.SHARE_LINK_URL);

        final String sharedURL = sharedUrlCreator
                .encodeSharedURLForChannel(auraChannelId);
        // The SMS reuses the tweet text string, followed by a space and the shared link.
        final String SMSBody = context
                .getString(R.string.rentatix_twitterauratext)
                + " " + sharedURL;

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // This MIME type makes the intent resolve to the messaging app rather than a general
        // viewer.
        intent.setType("vnd.android-dir/mms-sms");
        intent.putExtra("sms_body", SMSBody);
        // Asks the messaging app to close after sending and return to this app.
        intent.putExtra("exit_on_sent", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        return intent;
    }

    /**
     * Composes a share aura intent to send an email with an Aura channel id to
     * an email address.
     * 
     * @param auraChannelId
     *            The Aura channel ID to be shared.
     * @param context
     *            The application context.
     */
    private static Intent composeSharedAuraEmail(
            final String auraChannelId, final Context context) {
        final SharedUrlCreator sharedUrlCreator = new SharedUrlCreator(
                AppProperties.SHARE_LINK_SCHEME, AppProperties.SHARE_LINK_URL);

        final String sharedURL = sharedUrlCreator
                .encodeSharedURLForChannel(auraChannelId);
        // The email body resource must contain a format placeholder, because the link is passed as
        // the single format argument.
        final String emailBody = String.format(context
                .getString(R.string.rentatix_sendanywherebodytext1), sharedURL);

        final Intent intent = new Intent(Intent.ACTION_SEND);
        // The MIME type is "plain/text", not "text/plain", so the share chooser lists only apps
        // that accept that exact type.
        intent.setType("plain/text");

        intent.putExtra(Intent.EXTRA_SUBJECT, context
                .getString(R.string.rentatix_sendanywhereemailsubject));
        intent.putExtra(Intent.EXTRA_TEXT, emailBody);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        return intent;
    }

    /**
     * Composes a share aura intent to send a tweet with an Aura channel ID to a
     * twitter account
     * 
     * @param auraChannelId
     *            The Aura channel ID to be shared.
     * @param context
     *            The application context.
     * @throws UnsupportedEncodingException 
     */
    private static Intent composeSharedAuraTweet(final String auraChannelId,
            final Context context) throws UnsupportedEncodingException {
        final SharedUrlCreator sharedUrlCreator = new SharedUrlCreator(
                AppProperties.SHARE_LINK_SCHEME, AppProperties.SHARE_LINK_URL);

        // Encoded because it becomes a query parameter value; spaces and "&" would otherwise break
        // the share URL.
        final String auraText = URLEncoder.encode(context
                .getString(R.string.rentatix_twitterauratext), "UTF-8");
        final String sharedURL = sharedUrlCreator
                .encodeSharedURLForChannel(auraChannelId);
        // The shared link is appended without encoding, so any "&" or "?" in it would split into
        // extra query parameters. Example: text "Look", link L gives
        // ".../share/?text=Look!&url=L&via=rentatix".
        final String tweetBody = "http://www.twitter.com/share/?text="
                + auraText + "!&url=" + sharedURL + "&via=rentatix";

        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                .parse(tweetBody));
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        return intent;
    }

    /**
     * Composes a share aura intent to open the facebook sharer with an Aura
     * channel ID.
     * 
     * @param auraChannelId
     *            The Aura channel ID to be shared.
     * @param context
     *            The application context.
     */
    private static Intent composeSharedAuraFacebook(final String auraChannelId,
            final Context context) {
        final SharedUrlCreator sharedUrlCreator = new SharedUrlCreator(
                AppProperties.SHARE_LINK_SCHEME, AppProperties.SHARE_LINK_URL);

        final String sharedURL = sharedUrlCreator
                .encodeSharedURLForChannel(auraChannelId);
        // As in the tweet URL, the link is passed unencoded as the "u" parameter.
        final String facebookBody = "http://www.facebook.com/sharer.php?u="
                + sharedURL;

        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                .parse(facebookBody));
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        return intent;
    }
}
