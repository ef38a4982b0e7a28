/*
 * Keeps channels in the SQLite "channels" table through AbstractDatabaseManager and keeps ordered
 * per-kind lists (popular, recent, subscribed, and so on) in a "rankings" table of channelId, kind
 * and rank. Server JSON is parsed by decodeJSON into a WhoppingBigChannelJSONReturnValue, and
 * insertJSONRankings then writes the channels, replaces every ranking list and sets isSubscribed
 * flags in one transaction. getChannelsOfKind reads a list back by joining the two tables in rank
 * order. Subscribe and unsubscribe calls made in the app are held in two in-memory maps and laid
 * over those query results until flushCache clears them. The base class's add, update and remove
 * hooks are passed to registered ChannelManagerListeners through a Notifier bound to the given
 * Handler.
 */
package com.rentatix.rentatix.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.ChannelPrivacy;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.interfaces.ChannelManagerListener;
import com.rentatix.rentatix.interfaces.NotifierWorker;
import com.rentatix.rentatix.sensors.Notifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelManager extends AbstractDatabaseManager<Channel> {
    private static final ALog log = new ALog("chm");

    /**
     * Each rankings row places one channel in one list: kind holds a ChannelFlags ordinal, and
     * rank is its 0-based position in that list.
     */
    private static final String rankingTable = "rankings";
    private static final String rankingChannelId = "channelId";
    private static final String rankingKind = "kind";
    private static final String rankingRank = "rank";

    private static final String tableName = "channels";

    /**
     * Top-level keys of the server response; only "channels" is required by decodeJSON, and
     * "forOwner" fills the my list.
     */
    private static final String ChannelsJSONKey = "channels";
    private static final String MostPopularJSONKey = "mostPopular";
    private static final String MostRecentJSONKey = "mostRecent";
    private static final String RecommendedJSONKey = "recommended";
    private static final String SubscribedJSONKey = "subscribed";
    private static final String NearbyJSONKey = "nearby";
    private static final String MyJSONKey = "forOwner";

    /**
     * Delivers the fire*Event callbacks to registered listeners; it is built with the Handler
     * passed to the constructor.
     */
    private final Notifier<ChannelManagerListener> notifier;
    /**
     * Channels subscribed through subscribeChannel, keyed by UUID; getChannelsOfKind applies them
     * over database results until flushCache, or until the channel turns up in the stored
     * subscribed ranking.
     */
    private final Map<String, Channel> toBeSubscribed;
    /**
     * Channels unsubscribed through unsubscribeChannel, keyed by UUID; a UUID is never in both
     * maps, because each call first cancels an entry in the opposite map.
     */
    private final Map<String, Channel> toBeUnsubscribed;

    public ChannelManager(DatabaseManagerHelper helper, Handler notificationThread) {
        super(helper);
        notifier = new Notifier<ChannelManagerListener>("ChannelManager",notificationThread);
        toBeSubscribed = new HashMap<String, Channel>();
        toBeUnsubscribed = new HashMap<String, Channel>();
    }

    @Override
    protected void fireAddedEvent(final Channel x) {
        notifier.notify(new NotifierWorker<ChannelManagerListener>() {
            @Override
            public void Notify(ChannelManagerListener itemToNotify) {
                itemToNotify.channelAdded(x);
            }
        });
    }

    @Override
    protected void fireUpdatedEvent(final Channel x) {
        notifier.notify(new NotifierWorker<ChannelManagerListener>() {
            @Override
            public void Notify(ChannelManagerListener itemToNotify) {
                itemToNotify.channelUpdated(x);
            }
        });
    }

    @Override
    protected void fireRemovedEvent(final Channel x) {
        notifier.notify(new NotifierWorker<ChannelManagerListener>() {
            @Override
            public void Notify(ChannelManagerListener itemToNotify) {
                itemToNotify.channelRemoved(x);
            }
        });
    }

    @Override
    protected Channel createFromCurrentCursorPosition(Cursor values) {
        return new Channel(values);
    }

    @Override
    protected String getTableName() {
        return tableName;
    }

    @Override
    protected String getPrimaryKeyColumnName() {
        return "channelId";
    }

    /**
     * Looks the channel up by its "_id". If a stored channel has the same "_rev", that object is
     * refreshed in place from the JSON and returned. If the revision differs or nothing is stored,
     * a new Channel is built and any object already held is left as it was. A missing "_id" or
     * "_rev" throws JSONException.
     */
    private Channel createFromJSONObject(JSONObject source) throws JSONException {
        final String uuid = source.getString("_id");
        Channel ret = getByPrimaryKey(uuid);
        final String revision = source.getString("_rev");

        if(ret != null && ret.getRevision().equals(revision)) {
            ret.updateFromJSON(source);
        } else {
            ret = new Channel(source);
        }

        return ret;
    }

    /**
     * Result of decodeJSON: full channel objects in all, plus ordered UUID lists whose order
     * becomes the rank written by internalSetChannelRanking.
     */
    public static class WhoppingBigChannelJSONReturnValue {
        // where all channel information lives
        public Vector<Channel> all;

        // list of popular channels by uuid
        public Vector<String> popular;

        // list of recent channels by uuid
        public Vector<String> recent;

        // list of recommended channels by uuid
        public Vector<String> recommended;

        // list of subscribed channels by uuid
        public Vector<String> subscribed;

        // list of nearby channels by uuid
        public Vector<String> nearby;

        // list of the owner's channels by uuid
        public Vector<String> my;

        //list of outdated channels by uuid
        public List<String> outdated;

        /**
         * Every list starts empty so absent JSON keys give empty lists; outdated stays null until
         * internalUpdateChannelRankings fills it from internalInsertOrUpdateFromSet.
         */
        public WhoppingBigChannelJSONReturnValue () {
            this.all = new Vector<Channel>();
            this.popular = new Vector<String>();
            this.recent = new Vector<String>();
            this.recommended = new Vector<String>();
            this.subscribed = new Vector<String>();
            this.nearby = new Vector<String>();
            this.my = new Vector<String>();
            this.outdated = null;
        }
    }

    /**
     * Only parses the JSON; nothing is written, although createFromJSONObject may refresh channel
     * objects already held. The "channels" object is required and getJSONObject throws if it is
     * missing; each of its values is parsed, while the key itself is ignored because identity
     * comes from "_id". Each ranking array is optional and keeps the server's order, so ["b","a"]
     * under "mostPopular" gives popular = [b, a] and later ranks b=0, a=1.
     */
    @Override
    public WhoppingBigChannelJSONReturnValue decodeJSON(String data) throws JSONException {
        final WhoppingBigChannelJSONReturnValue ret = new WhoppingBigChannelJSONReturnValue();

        final JSONObject dataJSON = new JSONObject(data);
        final JSONObject channelsObject = dataJSON.getJSONObject(ChannelsJSONKey);
        // JSONObject.keys() is declared with a raw Iterator in org.json, hence the unchecked
        // suppression.
        @SuppressWarnings("unchecked") final Iterator<String> it = channelsObject.keys();
        while (it.hasNext()) {
            final String key = it.next();
            final JSONObject channelJ = channelsObject.getJSONObject(key);
            final Channel thisChannel = createFromJSONObject(channelJ);
            ret.all.add(thisChannel);
        }

        if (dataJSON.has(MostPopularJSONKey)) {
            final JSONArray mostPopularJSONArray = dataJSON.getJSONArray(MostPopularJSONKey);
            for (int ct = 0; ct < mostPopularJSONArray.length(); ++ct) {
                ret.popular.add(mostPopularJSONArray.getString(ct));
            }
        }

        if (dataJSON.has(RecommendedJSONKey)) {
            final JSONArray recommendedJSONArray = dataJSON.getJSONArray(RecommendedJSONKey);
            for (int ct = 0; ct < recommendedJSONArray.length(); ++ct) {
                ret.recommended.add(recommendedJSONArray.getString(ct));
            }
        }

        if (dataJSON.has(MostRecentJSONKey)) {
            final JSONArray mostRecentJSONArray = dataJSON.getJSONArray(MostRecentJSONKey);
            for (int ct = 0; ct < mostRecentJSONArray.length(); ++ct) {
                ret.recent.add(mostRecentJSONArray.getString(ct));
            }
        }

        if (dataJSON.has(SubscribedJSONKey)) {
            final JSONArray subscribedJSONArray = dataJSON.getJSONArray(SubscribedJSONKey);
            for (int ct = 0; ct < subscribedJSONArray.length(); ++ct) {
                ret.subscribed.add(subscribedJSONArray.getString(ct));
            }
        }

        if (dataJSON.has(NearbyJSONKey)) {
            final JSONArray nearbyJSONArray = dataJSON.getJSONArray(NearbyJSONKey);
            for (int ct = 0; ct < nearbyJSONArray.length(); ++ct) {
                ret.nearby.add(nearbyJSONArray.getString(ct));
            }
        }

        if (dataJSON.has(MyJSONKey)) {
            final JSONArray myJSONArray = dataJSON.getJSONArray(MyJSONKey);
            for (int ct = 0; ct < myJSONArray.length(); ++ct) {
                ret.my.add(myJSONArray.getString(ct));
            }
        }

        return ret;
    }

    /**
     * Each element is parsed on its own; a malformed element is skipped silently, so one bad entry
     * does not lose the rest. With 10 elements of which 2 fail, 8 channels are returned and "got 8
     * of 10" is logged.
     */
    public Iterable<Channel> decodeJSONResultList(JSONArray array) {
        List<Channel> ret = new ArrayList<Channel>(array.length());
        final int top = array.length();
        for(int i = 0; i < top; ++i) {
            try {
                final JSONObject jo = array.getJSONObject(i);
                final Channel channel = createFromJSONObject(jo);

                if(ret != null) {
                    ret.add(channel);
                }
            } catch(Exception e) { }
        }

        if(top != ret.size()) {
            log.error("Failed to retrieve all channels from JSON: got %1$d of %2$d",
                    ret.size(), top);
        }

        return ret;
    }

    /**
     * Parses only the "channels" object in the same way as decodeJSON and ignores every ranking
     * array.
     */
    public Iterable<Channel> decodeJSONChannelData(String data) throws JSONException {
        final List<Channel> returnList = new ArrayList<Channel>();
        final JSONObject channelsObject = (new JSONObject(data)).getJSONObject(ChannelsJSONKey);
        @SuppressWarnings("unchecked") final Iterator<String> it = channelsObject.keys();
        while (it.hasNext()) {
            final String key = it.next();
            final JSONObject channelJ = channelsObject.getJSONObject(key);
            final Channel thisChannel = createFromJSONObject(channelJ);
            returnList.add(thisChannel);
        }

        return returnList;
    }

    public void registerChannelManagerListener(ChannelManagerListener listener) {
        notifier.add(listener);
    }

    public void unregisterChannelManagerListener(ChannelManagerListener listener) {
        notifier.remove(listener);
    }

    /**
     * Replaces the whole list for one kind: deletes every row of that kind, then inserts the UUIDs
     * with ranks 0, 1, 2 and so on. Passing ["a","b"] with POPULAR (ordinal 1) leaves rows (a,1,0)
     * and (b,1,1). It opens no transaction, so the delete and inserts are atomic only inside the
     * caller's transaction. insertOrThrow failures propagate, and the finally block only logs if
     * the transaction state changed.
     */
    private boolean internalSetChannelRanking(SQLiteDatabase db, Iterable<String> channels,
                                              ChannelFlags flag) {
        int cur = 0;
        ContentValues vals = new ContentValues();
        boolean inTransaction = db.inTransaction();
        try {
            internalWipeRowsWhere(db, rankingTable,rankingKind + " = (?)",
                    new String[] {
                            (String.format("%1$d", flag.ordinal()))
                            });
            for (String channelUuid : channels) {
                vals.clear();
                vals.put(rankingChannelId, channelUuid);
                vals.put(rankingKind, flag.ordinal());
                vals.put(rankingRank, cur++);
                db.insertOrThrow(rankingTable, null, vals);
            }
        }finally {
            if(db.inTransaction() != inTransaction)
                log.error("inTransaction state %1$s does not match ending transaction state",
                        Boolean.toString(inTransaction));
        }
        return true;
    }

    /**
     * Adds rows for the given kind without deleting existing ones. Ranks restart at 0 on every
     * call.
     */
    public boolean addChannelRanking(Iterable<String> channels, ChannelFlags flag) {
        SQLiteDatabase db = helper.getWritableDatabase();
        return internalAddChannelRanking(db, channels, flag);
    }

    /**
     * Same insert loop as internalSetChannelRanking without the delete. For SUBSCRIBED it also
     * marks the locally held channel returned by getLocal as subscribed, so the in-memory object
     * matches the new row.
     */
    private boolean internalAddChannelRanking(SQLiteDatabase db, Iterable<String> channels,
                                              ChannelFlags flag) {
        int cur = 0;
        ContentValues vals = new ContentValues();
        boolean inTransaction = db.inTransaction();
        try {
            for (String channelUuid : channels) {
                vals.clear();
                vals.put(rankingChannelId, channelUuid);
                vals.put(rankingKind, flag.ordinal());
                vals.put(rankingRank, cur++);
                db.insertOrThrow(rankingTable, null, vals);
                Channel cachedChannel = getLocal(channelUuid);
                if (flag == ChannelFlags.SUBSCRIBED && cachedChannel != null) {
                    cachedChannel.subscribe();
                }
            }
        }finally {
            if(db.inTransaction() != inTransaction)
                log.error("inTransaction state %1$s does not match ending transaction state",
                        Boolean.toString(inTransaction));
        }
        return true;
    }

    /**
     * For SUBSCRIBED the locally held channels are marked unsubscribed first; the rows are then
     * deleted for the given kind only.
     */
    public boolean removeChannelRanking(Iterable<String> channels, ChannelFlags flag) {
        for (String channelUUID : channels) {
            Channel cachedChannel = getLocal(channelUUID);
            if (flag == ChannelFlags.SUBSCRIBED && cachedChannel != null) {
                cachedChannel.unSubscribe();
            }
        }

        SQLiteDatabase db = helper.getWritableDatabase();
        return internalRemoveChannelRanking(db, channels, flag);
    }

    /**
     * Builds "kind = (?) AND channelId IN (?,...)" with one placeholder per channel. The argument
     * list puts the kind first, then the ids in placeholder order, so the order of adds matters.
     * The result is whatever internalWipeRowsWhere returns.
     */
    private boolean internalRemoveChannelRanking(SQLiteDatabase db, Iterable<String> channels,
                                                 ChannelFlags flag) {
        boolean inTransaction = db.inTransaction();
        try {
            final List<String> args = new ArrayList<String>();
            args.add(String.format("%1$d", flag.ordinal()));
            final String[] channelArgs = toArgumentArray(channels);
            for (String channelArg : channelArgs) {
                args.add(channelArg);
            }
            String channelsSql = " AND " + rankingChannelId + " IN (" + commaSeparatedQuestionMarksList(channelArgs.length) + ")";
            return internalWipeRowsWhere(db, rankingTable,
                    rankingKind + " = (?)" + channelsSql,
                    args.toArray(new String[args.size()]));
        } finally {
            if(db.inTransaction() != inTransaction)
                log.error("inTransaction state %1$s does not match ending transaction state",
                        Boolean.toString(inTransaction));
        }
    }

    /**
     * Adds the owner's channels to vals.subscribed, which changes the caller's vector. This runs
     * after the SUBSCRIBED ranking has been written, so that ranking holds only server-listed
     * subscriptions. Each channel in vals.all is then flagged subscribed if it is in either list,
     * and unsubscribed otherwise; channels missing from vals.all keep their flag.
     */
    private void internalSetSubscription(WhoppingBigChannelJSONReturnValue vals) {
        final Vector<String> subscribedChannelIds = vals.subscribed;
        subscribedChannelIds.addAll(vals.my);
        List<String> subscribeList = new ArrayList<String>();
        List<String> unsubscribeList = new ArrayList<String>();

        for (Channel channel : vals.all) {
            String channelId = channel.getUUID();
            if (subscribedChannelIds.contains(channelId))
                subscribeList.add(channelId);
            else
                unsubscribeList.add(channelId);
        }

        setDBChannelsSubscription(subscribeList, unsubscribeList);
    }


    /**
     * Writes the isSubscribed column for both groups; it opens no transaction of its own, so an
     * error between the two updates can leave the first applied.
     */
    public void setDBChannelsSubscription(Iterable<String> subscribeChannelIds, Iterable<String> unsubscribeChannelIds) {
        final SQLiteDatabase db = helper.getWritableDatabase();

        internalSetSubscribed(db, subscribeChannelIds);
        internalSetUnsubscribed(db, unsubscribeChannelIds);
    }

    /**
     * Stores the flag as the text "1" for every listed channelId in one UPDATE.
     */
    private void internalSetSubscribed(SQLiteDatabase db, Iterable<String> channelIds) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("isSubscribed", "1");
        final String[] args = toArgumentArray(channelIds);
        db.update(tableName, contentValues, "channelId IN (" + commaSeparatedQuestionMarksList(args.length) + ")", args);
    }

    /**
     * Same as internalSetSubscribed but stores "0".
     */
    private void internalSetUnsubscribed(SQLiteDatabase db, Iterable<String> channelIds) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("isSubscribed", "0");
        final String[] args = toArgumentArray(channelIds);
        db.update(tableName, contentValues, "channelId IN (" + commaSeparatedQuestionMarksList(args.length) + ")", args);
    }

    /**
     * channelId must name a stored channel, since the result of getByPrimaryKey is dereferenced
     * directly. Only the revision and privacy are passed in, and the object is then written back
     * with tryUpdateRow.
     */
    public void setDBChannelPrivacy(String channelId, String channelRev, ChannelPrivacy privacy) {
        final SQLiteDatabase db = helper.getWritableDatabase();

        Channel oldChannel = getByPrimaryKey(channelId);
        oldChannel.updateFromParts(channelRev, null, null, null, null, null, privacy, null, null, null);

        tryUpdateRow(db, oldChannel);
    }

    /**
     * Outer transaction for a full server sync. Any exception is logged and swallowed, so
     * setTransactionSuccessful is skipped and endTransaction rolls everything back; the caller
     * gets no error signal. vals.outdated is filled as a side effect.
     */
    public void insertJSONRankings(WhoppingBigChannelJSONReturnValue vals) {
        final SQLiteDatabase db = helper.getWritableDatabase();
        boolean inTransaction = db.inTransaction();
        db.beginTransactionWithListener(new TransactionLogger("updateAllChannelStuff"));
        try {
            internalUpdateChannelRankings(db, vals);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            log.error("updateAllChannelStuff failed %1$s", e, e.getLocalizedMessage());
        } finally {
            db.endTransaction();
            if(db.inTransaction() != inTransaction)
                log.error("inTransaction state %1$s does not match ending transaction state",
                        Boolean.toString(inTransaction));
        }
    }

    /**
     * Opens a nested transaction inside the one from insertJSONRankings. Under Android's nesting
     * rules, an inner end without success makes the whole outer transaction fail. Channels are
     * written before rankings because getChannelsOfKind only returns ranked ids that join to a
     * channels row.
     */
    private void internalUpdateChannelRankings(SQLiteDatabase db,
                                               WhoppingBigChannelJSONReturnValue vals) {
        db.beginTransactionWithListener(new TransactionLogger("channel man: internalUpdateChannelRankings"));
        try {
            vals.outdated = internalInsertOrUpdateFromSet(db, vals.all);
            internalSetChannelRanking(db, vals.popular, ChannelFlags.POPULAR);
            internalSetChannelRanking(db, vals.recent, ChannelFlags.RECENT);
            internalSetChannelRanking(db, vals.recommended, ChannelFlags.RECOMMENDED);
            internalSetChannelRanking(db, vals.subscribed, ChannelFlags.SUBSCRIBED);
            internalSetChannelRanking(db, vals.nearby, ChannelFlags.NEARBY);
            internalSetChannelRanking(db, vals.my, ChannelFlags.MY);
            internalSetSubscription(vals);
            // setTransactionSuccessful may only be called inside a transaction, so the state is
            // checked and logged rather than allowing an exception.
            if(db.inTransaction() == true) {
                db.setTransactionSuccessful();
            } else {
                log.error("Should be inTransaction for channel man: internalUpdateChannelRankings");
            }
        } finally {
            // Ends only what is still open, so the finally block cannot throw from an unmatched
            // endTransaction.
            if(db.inTransaction()) {
                db.endTransaction();
            }
        }
    }


    /**
     * Writes channel rows from a search-style result in its own transaction; no ranking rows or
     * subscription flags are touched.
     */
    public void insertResultList(Iterable<Channel> targets) {
        final SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransactionWithListener(new TransactionLogger("channel man: insertResultList"));
        try {
            internalInsertOrUpdateFromSet(db, targets);
            if(db.inTransaction() == true) {
                db.setTransactionSuccessful();
            } else {
                log.error("Should be inTransaction for channel man: insertResultList");
            }
        } finally {
            if(db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    // return the ids of the channels that are new or not up to date
    private List<String> internalInsertOrUpdateFromSet(SQLiteDatabase db, Iterable<Channel> targets) {
        // pull out the primary keys from the targets
        final ArrayList<String> sids = new ArrayList<String>();
        // If two targets share a primary key the later one wins in the map, while sids keeps both;
        // the IN list tolerates the duplicate.
        final HashMap<String, Channel> channelMap = new HashMap<String, Channel>();
        for(Channel ch : targets) {
            final String prikey = ch.getPrimaryKeyValue();
            sids.add(prikey);
            channelMap.put(prikey, ch);
        }

        // pick out the subset of targets that exist as rows but need to be updated
        // and the subset that is not in the db table at all
        final Set<String> toInsert = new HashSet<String>();
        // toUpdate holds every target that already has a row, whether stale or not. outdated holds
        // stale existing ids plus all new ids, and is what the method returns.
        final Set<String> toUpdate = new HashSet<String>();
        final List<String> outdated = new ArrayList<String>();
        boolean inTransaction = db.inTransaction();
        Cursor cursor = null;
        try {
            // Reads back only the stored rows whose channelId is among the targets.
            cursor = getCursorFor(db,
                    new String[] {"channelId",
                            "revId",
                            "iconImageData",
                            "isSubscribed"},
                    "channelId IN (" +
                            commaSeparatedQuestionMarksList(sids.size()) + ")",
                    sids.toArray(new String[] {}), null);
            final int uuidColumn =
                    cursor.getColumnIndex("channelId");
            final int revColumn =
                    cursor.getColumnIndex("revId");
            final int iconColumn =
                    cursor.getColumnIndex("iconImageData");
            for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                final String uuid = cursor.getString(uuidColumn);
                final Channel cur = channelMap.get(uuid);
                // A row is stale when its stored revision differs from the incoming one, or when
                // neither the stored row nor the incoming channel has icon data.
                if(!cursor.getString(revColumn).equals(cur.getRevision())
                        || (cursor.getBlob(iconColumn) == null && cur.getIconImage() == null)) {
                    outdated.add(uuid);
                }
                // Existing rows are updated even when not stale, so every incoming field is
                // written either way.
                toUpdate.add(uuid);
            }

            // Targets with no row are new: they are inserted and also reported as outdated. For
            // example, with stored a(rev1) and b(rev2) holding an icon, and incoming a(rev2),
            // b(rev2) and c, outdated is [a, c], toUpdate {a, b} and toInsert {c}.
            for(Channel ch : targets) {
                final String prikey = ch.getPrimaryKeyValue();
                if(!toUpdate.contains(prikey)) {
                    outdated.add(prikey);
                    toInsert.add(prikey);
                }
            }

            // outdated.size() minus toInsert.size() counts only stale existing rows; in the
            // example above the log reads 1 out of 2 and 1 new.
            log.info("insertChannels found %1$d out of %2$d channels out of date by revision and %3$d new channels",
                    outdated.size() - toInsert.size(), toUpdate.size(), toInsert.size());

            int nadded = 0;
            int nupdated = 0;
            // A failed insert or update is logged and skipped; the remaining channels are still
            // written and the transaction is not aborted.
            for(String chpri : toInsert) {
                if (!tryInsertRow(db, channelMap.get(chpri))) {
                    log.error("failed to insert channel %1$s", chpri);
                }
                else
                    ++nadded;
            }
            for(String chpri : toUpdate) {
                if (!tryUpdateRow(db, channelMap.get(chpri))) {
                    log.error("failed to update channel %1$s", chpri);
                }
                else
                    ++nupdated;
            }

            log.info("Channels: inserted %1$d, updated %2$d, total attempted %3$d",
                    nadded, nupdated, channelMap.size());

        } finally {
            if(cursor != null) {
                cursor.close();
            }
            if(db.inTransaction() != inTransaction)
                log.error("inTransaction state %1$s does not match ending transaction state",
                        Boolean.toString(inTransaction));
        }
        return outdated;
    }

    /**
     * Returns the first stored channel created by username with isDefaultChannel = 1. With no such
     * row, reading from the empty cursor throws, and the catch logs it and returns null.
     */
    public Channel getMyDefaultChannel(String username) {
        Channel channel = null;

        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            String selection = String.format("(%1$s = ?) AND %2$s = 1",
                    "creatorName",
                    "isDefaultChannel");
            Cursor cursor = this.getCursorFor(db, Channel.constructorRequiredFields, selection, new String[] { username }, null);
            cursor.moveToFirst();
            channel = this.createFromCurrentCursorPosition(cursor);
        } catch (Exception e) {
            log.error("internalGetChannelsOfKind failed: %1$s", e, e.getMessage());
        }
        return channel;
    }

    /**
     * Reads the stored list in rank order, then overlays pending changes: a channel in
     * toBeSubscribed is marked subscribed and one in toBeUnsubscribed is marked unsubscribed.
     */
    public List<Channel> getChannelsOfKind(ChannelFlags kind) {
        final SQLiteDatabase db = helper.getReadableDatabase();
        final List<Channel> channelList = internalGetChannelsOfKind(db, kind);
        for (Channel myChannel : channelList) {
            if (toBeSubscribed.containsKey(myChannel.getUUID())) {
                myChannel.subscribe();
            } else if (toBeUnsubscribed.containsKey(myChannel.getUUID())) {
                myChannel.unSubscribe();
            }
        }

        // For the subscribed list, pending subscriptions missing from the database are appended
        // after the ranked ones. A pending subscription already present is dropped from the map,
        // since the stored ranking now covers it. Pending unsubscriptions are removed from the
        // list.
        if (kind == ChannelFlags.SUBSCRIBED) {
            final Map<String, Channel> channelsMap = new HashMap<String, Channel>();
            for (Channel channel : channelList) {
                channelsMap.put(channel.getUUID(), channel);
            }

            // iterate over a copy, entries may be removed from the map inside the loop
            for (String channelId : new ArrayList<String>(toBeSubscribed.keySet())) {
                final Channel channel = toBeSubscribed.get(channelId);
                if (!channelsMap.containsKey(channel.getUUID())) {
                    channelList.add(channel);
                } else {
                    removeChannelFromSubscribedMap(channelId);
                }
            }

            for (String channelId : toBeUnsubscribed.keySet()) {
                if (channelsMap.containsKey(channelId)) {
                    final Channel channel = channelsMap.get(channelId);
                    // Removes the same instance found in channelsMap, so the entry that was read
                    // is the one removed.
                    channelList.remove(channel);
                }
            }
        }
        return channelList;
    }

    /**
     * Joins rankings to channels so that only ids with a stored channel row come back, ordered by
     * rank ascending. A failed query is logged and the null cursor is still passed on to
     * getObjectsFromCursor.
     */
    private List<Channel> internalGetChannelsOfKind(final SQLiteDatabase db, ChannelFlags kind) {
        Cursor ret = null;
        try {
            ret = db.rawQuery(
                    "SELECT channels.* FROM channels INNER JOIN rankings ON channels.channelId=rankings.channelId WHERE rankings.kind = ? ORDER BY rankings.rank ASC",
                    new String[] {
                            Integer.toString(kind.ordinal())
                    });
        } catch (Exception e) {
            log.error("internalGetChannelsOfKind failed: %1$s", e, e.getMessage());
        }

        return getObjectsFromCursor(ret);
    }

    /**
     * Copies the ids into the String[] that SQLite selection arguments need; String.valueOf turns
     * a null id into the text "null".
     */
    private static String[] toArgumentArray(Iterable<String> l) {
        final List<String> args = new ArrayList<String>();
        for(String s : l) {
            args.add(String.valueOf(s));
        }
        return args.toArray(new String[args.size()]);
    }

    /**
     * Builds the placeholders for an IN clause: 3 gives "?,?,?" and 0 gives an empty string.
     */
    private static String commaSeparatedQuestionMarksList(int len) {
        final StringBuilder sb = new StringBuilder();
        for (int ct = 0; ct < len; ++ct) {
            if (ct == 0) {
                sb.append("?");
            } else {
                sb.append(",?");
            }
        }
        return sb.toString();
    }

    /**
     * The ordinal of each constant is stored in rankings.kind and used in queries, so inserting or
     * reordering constants changes what rows already stored mean.
     */
    public static enum ChannelFlags {
        NADA,
        POPULAR,
        RECENT,
        RECOMMENDED,
        SUBSCRIBED,
        ALL,
        MY,
        NEARBY,
    }

    /**
     * Subscribing while an unsubscribe is pending only cancels that pending entry, because the net
     * state is unchanged. Otherwise the channel is recorded as a pending subscription, and a
     * repeat call is ignored. The Channel object itself is marked subscribed in every case.
     */
    public void subscribeChannel(Channel channel) {
        if (!presentInSubscribedList(channel)) {
            if (presentInUnsubscribedList(channel)) {
                toBeUnsubscribed.remove(channel.getUUID());
            } else {
                toBeSubscribed.put(channel.getUUID(), channel);
            }
        }
        channel.subscribe();
    }

    /**
     * Mirror of subscribeChannel: a pending subscribe is cancelled, otherwise a pending
     * unsubscribe is recorded, and the object is always marked unsubscribed.
     */
    public void unsubscribeChannel(Channel channel) {
        if (!presentInUnsubscribedList(channel)) {
            if (presentInSubscribedList(channel)) {
                toBeSubscribed.remove(channel.getUUID());
            } else {
                toBeUnsubscribed.put(channel.getUUID(), channel);
            }
        }
        channel.unSubscribe();
    }

    /**
     * Does nothing for an unknown id; otherwise bumps the count on the object and writes the row
     * back.
     */
    public void incrementAuraCount(String channelId) {
        Channel channel = getByPrimaryKey(channelId);
        if (channel != null) {
            channel.incrementAuraCount();
            SQLiteDatabase db = helper.getWritableDatabase();
            tryUpdateRow(db, channel);
        }
    }

    /**
     * Renames the owner on every channel stored under oldName. Default channels also have every
     * occurrence of oldName in their display name replaced, for example "bob's channel" becomes
     * "ann's channel". A failed row update is logged and the loop continues, while any exception
     * stops the loop and is logged.
     */
    public void updateChannelOwnerName(String oldName, String newName) {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            String selection = String.format("(%1$s = ?)", "creatorName");
            Cursor cursor = this.getCursorFor(db, null, selection, new String[] { oldName }, null);
            List<Channel> myChannels = this.getObjectsFromCursor(cursor);
            for (Channel channel : myChannels) {
                if (channel.isDefault()) {
                    String name = channel.getName();
                    String updatedName = name.replace(oldName, newName);
                    channel.setName(updatedName);
                }
                channel.setOwnerUsername(newName);
                if (!tryUpdateRow(db, channel)) {
                    log.error("failed to update channel %1$s", channel.getUUID());
                }
            }

        } catch (Exception e) {
            log.error("updating channels failed: %1$s", e, e.getMessage());
        }
    }

    private void removeChannelFromSubscribedMap(String channelId) {
        toBeSubscribed.remove(channelId);
    }

    private boolean presentInSubscribedList(Channel channel) {
        return toBeSubscribed.containsKey(channel.getUUID());
    }

    private boolean presentInUnsubscribedList(Channel channel) {
        return toBeUnsubscribed.containsKey(channel.getUUID());
    }

    /**
     * Returns a copy, so callers may iterate while subscribe calls change the map.
     */
    public Iterable<String> getToBeUnsubscribed() {
        return new HashSet<String>(toBeUnsubscribed.keySet());
    }

    public Iterable<String> getToBeSubscribed() {
        return new HashSet<String>(toBeSubscribed.keySet());
    }

    /**
     * Drops all pending subscription changes held in memory; stored rows and the Channel objects
     * are not changed.
     */
    public void flushCache() {
        toBeSubscribed.clear();
        toBeUnsubscribed.clear();
    }
}
