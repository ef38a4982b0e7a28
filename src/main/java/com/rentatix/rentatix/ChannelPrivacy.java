package com.rentatix.rentatix;

/**
 * Tracks the privacy settings for a particular channel.  Provides ability to get
 *   and manipulate these options.
 */
public enum ChannelPrivacy {
    PUBLIC("public", 0), PRIVATE("private", 1);

    private final String serverValue;
    private final int dbValue;
    private ChannelPrivacy(String serverValue, int dbValue) {
        this.serverValue = serverValue;
        this.dbValue = dbValue;
    }

    /**
     * Get the String used to refer to this enum on the server.
     */
    public String getServerValue() {
        return serverValue;
    }

    /**
     * Get the int used to store this value in the database.
     */
    public int getDbValue() {
        return dbValue;
    }

    /**
     * Get the ChannelPrivacy object associated with the server value.
     */
    public static ChannelPrivacy getChannelPrivacy(String serverValue) {
        // Anything other than exactly "private", including null or "PRIVATE", maps to PUBLIC.
        return null != serverValue && serverValue.equals(ChannelPrivacy.PRIVATE.getServerValue())
                ? ChannelPrivacy.PRIVATE
                : ChannelPrivacy.PUBLIC;
    }

    /**
     * Get the ChannelPrivacy object associated with the database value.
     */
    public static ChannelPrivacy getChannelPrivacy(int dbValue) {
        // Any int other than 1 maps to PUBLIC, so unknown stored values read as public.
        return dbValue == ChannelPrivacy.PRIVATE.getDbValue()
                ? ChannelPrivacy.PRIVATE
                : ChannelPrivacy.PUBLIC;
    }

    /**
     * Get the inverse ChannelPrivacy enum given a ChannelPrivacy enum.
     */
    public static ChannelPrivacy invert(ChannelPrivacy channelPrivacy) {
        // This throws a NullPointerException if the argument is null.
        return channelPrivacy.equals(ChannelPrivacy.PUBLIC)
                ? ChannelPrivacy.PRIVATE
                : ChannelPrivacy.PUBLIC;
    }
}
