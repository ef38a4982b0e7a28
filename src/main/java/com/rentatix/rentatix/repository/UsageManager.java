/*
 * Stores Usage records in the usages table keyed by eventId, with single inserts, a full listing
 * ordered by eventTime, and bulk deletes. The event hooks do nothing, and decodeJSON returns null.
 */
package com.rentatix.rentatix.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rentatix.rentatix.Usage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class UsageManager extends AbstractDatabaseManager<Usage>
{
    public UsageManager(DatabaseManagerHelper helper) {
        super(helper);
    }

    @Override
    protected Usage createFromCurrentCursorPosition(Cursor values) {
        return new Usage(values);
    }

    @Override
    protected String getTableName() {
        return "usages";
    }

    @Override
    protected String getPrimaryKeyColumnName() {
        return "eventId";
    }

    @Override
    protected void fireAddedEvent(Usage newObj) {

    }

    @Override
    protected void fireRemovedEvent(Usage oldObj) {

    }

    @Override
    protected void fireUpdatedEvent(Usage newObj) {

    }

    @Override
    public Object decodeJSON(String JSONString)  throws JSONException{
        return null;
    }

    public boolean insertUsageInDB(Usage u)
    {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        // Returns tryInsertRow's result without any existence check.
        return tryInsertRow(db, u);

    }

    public List<Usage> getAllUsages()
    {
        SQLiteDatabase db = this.helper.getReadableDatabase();
        // No where clause, so every stored usage is returned, oldest eventTime first.
        Cursor cursor = getCursorFor(db, Usage.constructorRequiredFields, null, new String[0], "eventTime");
        return getObjectsFromCursor(cursor);
    }

    public void deleteAllUsages()
    {
        // Deletes exactly the ids just read, so rows added between the read and the delete remain.
        List<Usage> usages = getAllUsages();
        deleteUsages(usages);
    }

    /**
     * Drops each cached copy, then removes all the rows in a single DELETE with an IN list of
     * their primary keys.
     */
    public void deleteUsages(List<Usage> usages)
    {
        SQLiteDatabase db = this.helper.getWritableDatabase();

        List<String> ids = new ArrayList<String>();

        //TODO Investigate possibility of wrapping this in a transaction
        for (Usage u: usages)
        {
            String uuid = u.getPrimaryKeyValue();
            removeLocal(uuid);
            ids.add(uuid);
        }

        String whereClause = getPrimaryKeyColumnName() + " IN (" + commaSeperatedSingleQuotedList(ids) + ")";
        db.delete(getTableName(), whereClause, new String[]{});

    }
}
