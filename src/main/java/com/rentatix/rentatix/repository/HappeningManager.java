/*
 * Persists Happening objects as rows of the auras table and keeps a second table, auraLinks, that
 * maps each link id to one aura id, so several links can share one aura. Server JSON is decoded
 * into worlds and link augmentations. insertJSONResults then writes or refreshes the matching
 * auras and links inside a single transaction. Removing a link deletes only that link row, unless
 * it is the aura's last link; then the aura and all its links are deleted and listeners get a
 * removed event. Ids passed to deleteAura are kept in memory and dropped from some query results
 * until their aura is actually deleted.
 */
package com.rentatix.rentatix.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.rentatix.rentatix.Augmentation;
import com.rentatix.rentatix.Happening;
import com.rentatix.rentatix.LatLong;
import com.rentatix.rentatix.WorldModel;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.Statics;
import com.rentatix.rentatix.interfaces.HappeningManagerListener;
import com.rentatix.rentatix.interfaces.NotifierWorker;
import com.rentatix.rentatix.sensors.Notifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;

public class HappeningManager extends AbstractDatabaseManager<Happening>
{
    private static final ALog log = new ALog("happ");

    // Happening objects are persisted in the "auras" table
    private static final String tableName = "auras";
    /**
     * Each link row pairs a linkId with the auraId of the aura it points at, and one aura can have
     * several link rows.
     */
    private static final String linksTable = "auraLinks";
    private static final String linksId = "linkId";
    private static final String linksAuraId = "auraId"; // this references into the "auras" table
    /**
     * These bounds let createWhereClauseForRadius detect a search box that runs past a pole or
     * past the ±180 longitude line.
     */
    private static final double maxLongitude = 180.0d;
    private static final double minLongitude = maxLongitude * -1;
    private static final double maxLatitude = 90.0d;
    private static final double minLatitude = maxLatitude * -1;

    /**
     * Delivers added, updated and removed events to registered listeners; the constructor replaces
     * this instance with one built on the given Handler.
     */
    private Notifier<HappeningManagerListener> notifier = new Notifier<HappeningManagerListener>("HappeningManager");

    /**
     * Ids of auras marked by deleteAura. filterDeleted hides them from results, and deleteAuraLink
     * drops an id once its aura row is deleted. Marks are held only in memory, so they last only
     * as long as this manager.
     */
    private final Set<String> toBeDeleted;

    public HappeningManager(DatabaseManagerHelper helper, Handler notificationThread) {
        super(helper);
        this.notifier = new Notifier<HappeningManagerListener>("HappeningManager", notificationThread);
        this.toBeDeleted = new HashSet<>();
    }

    /**
     * Removes every given link in one transaction through deleteAuraLink, so an aura that loses
     * its last link goes with it. The transaction is committed only if it is still open after the
     * loop; otherwise an error is logged.
     */
    public void removeLinksByIds(Iterable<String> invalidIds)
    {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        // TransactionLogger logs the begin, commit and rollback of this transaction under one
        // serial number.
        db.beginTransactionWithListener(
                new TransactionLogger("removeLinksByIds"));

        for (String s : invalidIds )
        {
            deleteAuraLink(s, db);
        }

        if (db.inTransaction()){
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        else
        {
            log.error("removeLinksByIds happening manager should be in transaction, but isn't");
        }
    }

    // assumes we are in a transaction and db is the transaction's object
    private void deleteAuraLink(String linkId, SQLiteDatabase db)
    {
        // An unknown link id is logged and skipped. A duplicate id is therefore harmless: on its
        // second pass the link is already gone.
        Happening aura = getAuraByLinkId(linkId);
        if (aura == null)
        {
            // should have been an entry in the DB for this!
            log.info("Attempt to delete non-existent link: %1$s", linkId);
            return;
        }

        // Example: an aura with links A and B. Deleting A wipes only A's row; deleting B then sees
        // one link and removes the aura row along with its links.
        String auraId = aura.getUUID();

        // remove the whole aura when this is its last link
        if (getLinksByAuraId(auraId).size() <= 1)
        {
            // remove the aura (it is the last one)
            if (deleteObjectByPrimaryKey(auraId))
            {
                // The mark is cleared only after the aura row is really deleted, so a failed
                // delete keeps the aura hidden.
                toBeDeleted.remove(auraId);
            }
        }
        else
        {
            // remove JUST this short link
            internalWipeRowsWhere(db,
                    linksTable,
                    linksId + " = (?)",
                    new String[] { linkId });
        }
    }

    /**
     * Joins auras with auraLinks on auraId and builds the Happening from the first joined row, so
     * the cursor holds link columns as well as aura columns. Returns null when the link id has no
     * row.
     */
    public Happening getAuraByLinkId(String linkId)
    {
        Happening aura = null;

        SQLiteDatabase db = this.helper.getWritableDatabase();
        Cursor c = db.query(
                tableName + " inner join " + linksTable + " using(" + linksAuraId +")",
                null,
                linksId + " = ?",
                new String[] { linkId },
                null,
                null,
                null);

        try
        {
            // The early return still runs the finally block, so the cursor is closed on this path
            // too.
            if (c.getCount() == 0)
                return null;

            c.moveToFirst();
            if(!c.isAfterLast()) {
                aura = new Happening(c);
            }
        }
        finally
        {
            c.close();
        }

        return aura;
    }

    /**
     * Returns null rather than an empty list when no aura has this world id, so callers must check
     * for both.
     */
    public List<Happening> getAurasByWorldId(String worldId)
    {
        List<Happening> auras = null;

        SQLiteDatabase db = this.helper.getWritableDatabase();
        Cursor c = db.query(
                tableName,
                null,
                "worldId = ?",
                new String[] { worldId },
                null,
                null,
                null);
        try
        {
            c.moveToFirst();
            if(!c.isAfterLast()) {
                auras = getObjectsFromCursor(c);
            }
        }
        finally
        {
            c.close();
        }

        return auras;
    }

    /**
     * Returns the link ids pointing at the aura, or an empty list when there are none;
     * deleteAuraLink uses the size to decide whether to remove the whole aura.
     */
    public List<String> getLinksByAuraId(String auraId)
    {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        Cursor c = db.query(
                linksTable,
                new String[] { linksId },
                linksAuraId + " = ?",
                new String[]{auraId},
                null,
                null,
                null);

        // populate the result list
        int numResults = c.getCount();
        List<String> links = new ArrayList<String>(numResults);
        try
        {
            int i;
            // The loop counts up to getCount instead of testing moveToNext, so the cursor sits on
            // row i on each pass.
            for (c.moveToFirst(), i = 0; i < numResults; i++, c.moveToNext())
            {
                String id = c.getString(0);
                links.add(id);
            }
        }
        finally
        {
            c.close();
        }

        return links;
    }

    /**
     * Points linkId at the given aura. It adds the link when it is unknown and does nothing when
     * the link already points at the same UUID. Otherwise it removes the link from the old aura
     * and adds it again. That removal goes through deleteAuraLink, so moving an old aura's last
     * link deletes the old aura.
     */
    private void updateAuraLink(Happening aura, String linkId, SQLiteDatabase db) throws SQLException
    {
        Happening oldAura = getAuraByLinkId(linkId);
        if (oldAura == null)
        {
            addAuraLink(aura, linkId, db);
        }
        else if (!oldAura.getUUID().equals(aura.getUUID()))
        {
            deleteAuraLink(linkId, db);
            addAuraLink(aura, linkId, db);
        }

    }

    /**
     * insertOrThrow raises SQLException on failure. Inside insertJSONResults this is rethrown, and
     * the batch rolls back.
     */
    private void addAuraLink(Happening aura, String linkId, SQLiteDatabase db) throws SQLException
    {
        ContentValues vals = new ContentValues();
        vals.put(linksId, linkId);
        vals.put(linksAuraId, aura.getUUID());

        db.insertOrThrow(linksTable, null, vals);
    }

    // remove the aura and all its auralinks
    @Override
    public boolean deleteObjectByPrimaryKey(String primaryKey)
    {
        boolean success = false;
        SQLiteDatabase db = this.helper.getWritableDatabase();

        // Fetch the row first so it can be passed to the removed event below.
        Happening objToDelete = getByPrimaryKey(primaryKey);


        // A missing aura returns false without touching the links table. The removed event fires
        // only when both the aura wipe and the link wipe report success.
        if (objToDelete != null)
        {
            if (internalWipeRowsWhere(db, this.tableName,
                    Happening.getPrimaryKeyFieldNameStatic() + " = (?)",
                    new String[] { primaryKey }))
            {
                // then remove the links
                if (internalWipeRowsWhere(db, linksTable, linksAuraId + " = (?)", new String[] { primaryKey }))
                {
                    // then remove it from the cache
                    removeLocal(primaryKey);
                    // Passes the row fetched before deletion, because it can no longer be read
                    // from the table.
                    fireRemovedEvent(objToDelete);
                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * Listeners receive events through the notifier built on the Handler given to the constructor.
     */
    public void registerHappeningManagerListener(HappeningManagerListener listener)
    {
        notifier.add(listener);
    }

    public void unregisterHappeningManagerListener(HappeningManagerListener listener)
    {
        notifier.remove(listener);
    }

    @Override
    protected Happening createFromCurrentCursorPosition(Cursor values)
    {
        return new Happening(values);
    }

    @Override
    protected String getTableName()
    {
        return this.tableName;
    }

    @Override
    protected String getPrimaryKeyColumnName()
    {
        return Happening.getPrimaryKeyFieldNameStatic();
    }

    public static double distanceBetweenHappenings(Happening h1, Happening h2)
    {
        return Statics.distanceBetweenPoints(h1.getLocation(), h2.getLocation());
    }


    /**
     * Each fire method wraps the happening in a NotifierWorker; the notifier calls its Notify for
     * the registered listeners.
     */
    @Override
    protected void fireAddedEvent(final Happening happening)
    {
        notifier.notify(new NotifierWorker<HappeningManagerListener>() {
            @Override
            public void Notify(HappeningManagerListener itemToNotify) {
                itemToNotify.happeningAdded(happening);
            }
        });
    }

    @Override
    protected void fireUpdatedEvent(final Happening happening)
    {
        notifier.notify(new NotifierWorker<HappeningManagerListener>() {
            @Override
            public void Notify(HappeningManagerListener itemToNotify) {
                itemToNotify.happeningUpdated(happening);
            }
        });
    }

    @Override
    protected void fireRemovedEvent(final Happening happening)
    {
        notifier.notify(new NotifierWorker<HappeningManagerListener>() {
            @Override
            public void Notify(HappeningManagerListener itemToNotify) {
                itemToNotify.happeningRemoved(happening);
            }
        });
    }


    /**
     * Server payload as decoded by Jackson: the "worlds" and "links" arrays go through the
     * creator, and trackerModels starts empty. deleted and inactive are plain public fields,
     * filled from JSON keys of the same names when present.
     */
    public static class HappeningManagerJSONDecodeResult
    {
        public final Vector<WorldModel> allModels;
        public final Vector<WorldModel> trackerModels;
        public final Vector<Augmentation> allAugmentations;

        public JSONInvalidList deleted;
        public JSONInvalidList inactive;

        @JsonCreator
        public HappeningManagerJSONDecodeResult(@JsonProperty("worlds") WorldModel[] worlds,
                                                @JsonProperty("links") Augmentation[] augs)
        {
            // Arrays.asList rejects a null array, so a payload without "worlds" or "links" cannot
            // be constructed.
            allModels = new Vector<>(Arrays.asList(worlds));
            allAugmentations = new Vector<>(Arrays.asList(augs));
            trackerModels = new Vector<>();
        }

        /**
         * Keeps the given vectors themselves rather than copies.
         */
        public HappeningManagerJSONDecodeResult(Vector<WorldModel> all, Vector<WorldModel> tracker, Vector<Augmentation> augs)
        {
            allModels = all;
            trackerModels = tracker;
            allAugmentations = augs;
        }
    }

    /**
     * Lists of ids grouped under the JSON keys links, worlds and augs.
     */
    public static class JSONInvalidList
    {
        public String[] links;
        public String[] worlds;
        public String[] augs;
    }

    /**
     * One mapper is shared by all decodeJSON calls.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    @Override
    public HappeningManagerJSONDecodeResult decodeJSON(String JSONString) throws JSONException
    {
        try {
            // Sets the shared config on each call so that unknown JSON keys are ignored instead of
            // failing the decode.
            mapper.getDeserializationConfig().set(
                    DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            HappeningManagerJSONDecodeResult rentatixAPIStreamAugmentations =
                    mapper.readValue(JSONString, HappeningManagerJSONDecodeResult.class);
            return rentatixAPIStreamAugmentations;
        } catch (JsonParseException e) {
            throw new JSONException(e.getMessage());
        } catch (JsonMappingException e) {
            throw new JSONException(e.getMessage());
        } catch (IOException e) {
            throw new JSONException(e.getMessage());
        }
    }

    /**
     * Returns every aura written. Any exception rolls back the whole batch and is thrown on to the
     * caller.
     */
    public ArrayList<Happening> insertJSONResults(HappeningManagerJSONDecodeResult decoded)
    {
        // Maps worldId to its decoded model; the second loop uses it to give each link its world's
        // thumbnail, location and revision.
        HashMap<String, WorldModel> modelHashes = new HashMap<String, WorldModel>();

        ArrayList<Happening> ret = new ArrayList<Happening>();

        SQLiteDatabase db = this.helper.getWritableDatabase();
        db.beginTransactionWithListener(
                new TransactionLogger("insertOrUpdateHappening"));

        try
        {
            // First pass: refreshes auras already stored for each decoded world with that world's
            // thumbnail, location, id and revision.
            for (WorldModel m : decoded.allModels) {
                modelHashes.put(m.getWorldId(), m);
                List<Happening> aurasForWorld = getAurasByWorldId(m.getWorldId());
                if (aurasForWorld == null || aurasForWorld.size() == 0)
                    continue;

                // The break also leaves every later aura of this world untouched, and a TEMP_ aura
                // at the head of the list skips the whole world.
                for (Happening oldAura : aurasForWorld)
                {
                    // stop at the first aura with a "temp id" prefix
                    if (oldAura.getUUID().startsWith("TEMP_"))
                        break;

                    // Only the world's thumbnail, location, id and revision are passed; every
                    // other argument is null.
                    oldAura.updateHappeningGiveParts(null,
                            m.getThumbnail(),
                            m.getLocation(),
                            null,
                            m.getWorldId(),
                            m.getRevisionId(),
                            null,
                            null,
                            null);

                    internalInsertOrUpdateHappening(db, oldAura);
                    ret.add(oldAura);
                }
            }

            // Second pass: each augmentation becomes an aura with its own ids, name, creator and
            // channel. The image, location and world revision come from the decoded world if one
            // is present. Otherwise they come from an aura already stored for that world, and the
            // augmentation is skipped when neither exists.
            for (Augmentation a : decoded.allAugmentations)
            {
                Happening h;
                WorldModel w = modelHashes.get(a.getWorldId());
                if (w != null)
                {
                    h = new Happening(a.getAuraId(),
                            a.getRevisionId(),
                            w.getThumbnail(),
                            w.getLocation(),
                            a.getChannelId(),
                            a.getWorldId(),
                            w.getRevisionId(),
                            a.getName(),
                            a.getCreatorUsername(),
                            a.isSuperChannel());
                }
                else
                {
                    List<Happening> aurasForWorld = getAurasByWorldId(a.getWorldId());
                    if (aurasForWorld == null || aurasForWorld.size() == 0)
                    {
                        log.error("Missing world data for world id: %1$s", a.getWorldId());
                        continue;
                    }

                    // Which stored aura comes first depends on the query's row order.
                    Happening worldAura = aurasForWorld.get(0);
                    h = new Happening(a.getAuraId(),
                            a.getRevisionId(),
                            worldAura.getIconImage(),
                            worldAura.getLocation(),
                            a.getChannelId(),
                            a.getWorldId(),
                            worldAura.getWorldRev(),
                            a.getName(),
                            a.getCreatorUsername(),
                            a.isSuperChannel());
                }

                // The aura row is written before its link, and updateAuraLink may remove an older
                // aura that held this link.
                internalInsertOrUpdateHappening(db, h);
                updateAuraLink(h, a.getLinkId(), db);
                ret.add(h);
            }

            // setTransactionSuccessful is reached only when no exception was thrown. On any
            // failure, endTransaction in finally rolls back every write of the batch.
            if (db.inTransaction()){
                db.setTransactionSuccessful();
            }
            else
            {
                log.error("decodeJSON happening manager should be in transaction, but isn't - end of loop");
            }
        }
        catch (Exception e)
        {
            log.error("decodeJSON happening manager failed: %1$s", e, e.getMessage());
            // The method declares no checked exceptions, so only unchecked ones get here to be
            // rethrown.
            throw e;
        }
        finally
        {
            if (db.inTransaction()){
                db.endTransaction();
            }
            else
            {
                log.error("decodeJSON happening manager should be in transaction, but isn't - in finally");
            }
        }

        // Refreshed auras come first, then the auras built from links, so the same aura id can
        // appear twice.
        return ret;
    }

    /**
     * Chooses update or insert by whether the row exists. It returns false after logging a
     * failure, and insertJSONResults continues without checking.
     */
    private boolean internalInsertOrUpdateHappening(SQLiteDatabase db, Happening obj)
    {
        if (obj.getLocation() != null) {
            log.info("got a happening with location %1$s", obj.getLocation().toString());
        }
        // check if we already exist in the database
        if (doesObjectExist(db, obj))
        {
            if (!tryUpdateRow(db, obj)) {
                log.error("failed to update updateable %1$s for table %2$s"
                        , obj.getPrimaryKeyValue(), obj.getTableName());
                return false;
            }
        }
        else
        {
            if (!tryInsertRow(db, obj)) {
                log.error("failed to insert updateable %1$s for table %2$s"
                        , obj.getPrimaryKeyValue(), obj.getTableName());
                return false;
            }
        }

        return true;
    }

    /**
     * Builds a box around the target, treating degrees as flat coordinates with radius added to
     * both latitude and longitude. Example: target 89, 179 with radius 2 gives latitude 87 to 91
     * plus "OR latitude <= -89" (91 - 180). It gives longitude 177 to 181 plus "OR longitude <=
     * -179" (181 - 360).
     */
    private static String createWhereClauseForRadius(LatLong target, double radius)
    {
        StringBuilder builderLat = new StringBuilder();
        StringBuilder builderLong = new StringBuilder();

        // essentially, we are treating latlngs like they are cartesian coordinates
        double Lat = target.getLatitudeDouble();
        double Long = target.getLongitudeDouble();

        double upperLat = Lat + radius;
        double upperLong = Long + radius;
        double lowerLat = Lat - radius;
        double lowerLong = Long - radius;

        // A null Locale makes String.format skip localization, so %f always writes a '.' decimal
        // point whatever the device locale.
        Locale blankLocale = null;

        builderLat.append(String.format(blankLocale, "(%3$s <= %1$f AND %3$s >= %2$f)", upperLat, lowerLat, "latitude"));

        // handle checks past the poles
        if (lowerLat < minLatitude)
        {
            // then we have to make a new query for the other side of the globe btwn the latitudes
            builderLat.append(String.format(blankLocale, "OR %2$s >= %1$f", 180.0 + lowerLat, "latitude"));
        }
        else if (upperLat > maxLatitude)
        {
            // then we have to make a new query for the other side of the globe btwn the latitudes
            builderLat.append(String.format(blankLocale, "OR %2$s <= %1$f", upperLat - 180.0, "latitude"));
        }

        builderLong.append(String.format(blankLocale, "(%3$s <= %1$f AND %3$s >= %2$f)", upperLong, lowerLong, "longitude"));

        // handle checks for the dateline
        if (lowerLong < minLongitude)
        {
            // then we have to make a new query for the other side of the globe btwn the longitudes
            builderLong.append(String.format(blankLocale, "OR %2$s >= %1$f", 360.0 + lowerLong, "longitude"));
        }
        else if (upperLong > maxLongitude)
        {
            // then we have to make a new query for the other side of the globe btwn the longitudes
            builderLong.append(String.format(blankLocale, "OR %2$s <= %1$f", upperLong - 360.0, "longitude"));
        }

        // Requiring both columns to be non-null excludes rows without a location, which the
        // anywhere queries select.
        return String.format("(%3$s IS NOT NULL) AND (%4$s IS NOT NULL) AND (%1$s) AND (%2$s)",
                builderLat.toString(),
                builderLong.toString(),
                "latitude",
                "longitude");
    }

    /**
     * Results exclude auras marked by deleteAura.
     */
    public List<Happening> getHappeningsWithinRadius(LatLong latLong, double radius)
    {
        SQLiteDatabase db = this.helper.getReadableDatabase();

        String whereClause = createWhereClauseForRadius(latLong, radius);
        Cursor cursor = getCursorFor(db, Happening.constructorRequiredFields, whereClause, new String[0], null);
        return filterDeleted(getObjectsFromCursor(cursor));
    }

    /**
     * Counts the user's rows with no latitude or longitude. Unlike getAnywheresCreatedByUser,
     * marked auras are not excluded. String.valueOf turns a null user into the text "null", which
     * sqlEscapeString then quotes.
     */
    public int getAnywheresCountForUser(final String user)
    {
        SQLiteDatabase db = this.helper.getReadableDatabase();
        String whereClause = String.format("(%1$s = %2$s) AND %3$s IS NULL AND %4$s IS NULL", "creatorUsername", DatabaseUtils.sqlEscapeString(String.valueOf(user)),"longitude", "latitude");
        Cursor cursor = getCursorFor(db, Happening.constructorRequiredFields, whereClause, new String[0], null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Located-free rows by this creator, with marked auras removed.
     */
    public List<Happening> getAnywheresCreatedByUser(final String user)
    {
        SQLiteDatabase db = this.helper.getReadableDatabase();
        String whereClause = String.format("(%1$s = %2$s) AND %3$s IS NULL AND %4$s IS NULL", "creatorUsername", DatabaseUtils.sqlEscapeString(String.valueOf(user)),"longitude", "latitude");
        Cursor cursor = getCursorFor(db, Happening.constructorRequiredFields, whereClause, new String[0], null);
        return filterDeleted(getObjectsFromCursor(cursor));
    }

    /**
     * Rows by this creator that have both coordinates, with marked auras removed.
     */
    public List<Happening> getHappeningsCreatedByUser(final String user)
    {
        SQLiteDatabase db = this.helper.getReadableDatabase();
        String whereClause = String.format("(%1$s = %2$s) AND %3$s IS NOT NULL AND %4$s IS NOT NULL", "creatorUsername", DatabaseUtils.sqlEscapeString(String.valueOf(user)),"longitude", "latitude");
        Cursor cursor = getCursorFor(db, Happening.constructorRequiredFields, whereClause, new String[0], null);
        return filterDeleted(getObjectsFromCursor(cursor));
    }

    /**
     * Removes marked ids from the given list in place and returns that same list.
     */
    private List<Happening> filterDeleted(List<Happening> happeningList) {
        Iterator<Happening> it = happeningList.listIterator();
        while(it.hasNext()) {
            Happening happening = it.next();
            if (toBeDeleted.contains(happening.getUUID())) {
                it.remove();
            }
        }
        return happeningList;
    }

    /**
     * superChannel is compared as the text '1'. These results are not passed through
     * filterDeleted.
     */
    public List<Happening> getSuperAnywheres()
    {
        SQLiteDatabase db = this.helper.getReadableDatabase();
        String whereClause = String.format("(%1$s = '1') AND %2$s IS NULL AND %3$s IS NULL", "superChannel", "longitude", "latitude");
        Cursor cursor = getCursorFor(db, Happening.constructorRequiredFields, whereClause, new String[0], null);
        return getObjectsFromCursor(cursor);
    }

    /**
     * Other users' non-super rows without a location. In SQL, a NULL creatorUsername fails the !=
     * test, so such rows are excluded.
     */
    public List<Happening> getSharedAnywheres(final String excludeUser)
    {
        SQLiteDatabase db = this.helper.getReadableDatabase();
        String whereClause = String.format("(%1$s != %2$s) AND (%3$s = '0') AND %4$s IS NULL AND %5$s IS NULL", "creatorUsername", DatabaseUtils.sqlEscapeString(String.valueOf(excludeUser)), "superChannel", "longitude", "latitude");
        Cursor cursor = getCursorFor(db, Happening.constructorRequiredFields, whereClause, new String[0], null);
        return getObjectsFromCursor(cursor);
    }

    /**
     * Returns one entry per aura row, so a world id repeats when several auras share it.
     */
    public List<String> getAllWorldIds()
    {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        Cursor c = db.query(
                tableName,
                new String[] { "worldId" },
                null,
                null,
                null,
                null,
                null);

        // populate the result list
        int numResults = c.getCount();
        List<String> links = new ArrayList<String>(numResults);
        try
        {
            int i;
            for (c.moveToFirst(), i = 0; i < numResults; i++, c.moveToNext())
            {
                String id = c.getString(0);
                links.add(id);
            }
        }
        finally
        {
            c.close();
        }

        return links;
    }

    /**
     * Returns every link id in the links table, in no stated order.
     */
    public List<String> getAllLinkIds()
    {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        Cursor c = db.query(
                linksTable,
                new String[] { linksId },
                null,
                null,
                null,
                null,
                null);

        // populate the result list
        int numResults = c.getCount();
        List<String> links = new ArrayList<String>(numResults);
        try
        {
            int i;
            for (c.moveToFirst(), i = 0; i < numResults; i++, c.moveToNext())
            {
                String id = c.getString(0);
                links.add(id);
            }
        }
        finally
        {
            c.close();
        }

        return links;
    }

    /**
     * Only marks the aura as deleted; the row stays until a link removal deletes it.
     */
    public void deleteAura(final String happeningId) {
        toBeDeleted.add(happeningId);
    }

    /**
     * Renames the creator on oldName's anywheres. Each row is updated separately, not in a
     * transaction, and any exception is logged rather than thrown. Marked auras are filtered out
     * first, so they keep the old name.
     */
    public void updateCreatorName(String oldName, String newName)
    {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            List<Happening> myAuras = getAnywheresCreatedByUser(oldName);

            for (Happening aura : myAuras)
            {
                // Only the creator name argument is non-null.
                aura.updateHappeningGiveParts(
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        newName,
                        null);

                if (!tryUpdateRow(db, aura)) {
                    log.error("failed to update aura %1$s", aura.getUUID());
                }
            }

        }catch (Exception e) {
            log.error("updating auras failed: %1$s", e, e.getMessage());
        }
    }
}
