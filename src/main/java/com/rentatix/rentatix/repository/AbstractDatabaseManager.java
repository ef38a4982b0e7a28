package com.rentatix.rentatix.repository;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rentatix.rentatix.Usage;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.interfaces.Databaseable;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Base for table-backed managers: rows are read and written through SQLite and mirrored in a
 * soft-referenced cache keyed by primary key value, so cached objects may be reclaimed under
 * memory pressure and then reloaded from the database.
 */
public abstract class AbstractDatabaseManager<ObjType extends Databaseable> {

	/**
	 * Logger for this class.
	 */
	private static final ALog log = new ALog("db");

	/**
	 * String for a count query.
	 */
	private static final String[] countString = {"count(*)"};
	
	protected final DatabaseManagerHelper helper;
		
	public AbstractDatabaseManager(DatabaseManagerHelper helper) {		
		this.helper = helper;
	}

	/**
	 * Gets a List of objects of the template type of the DatabaseManager from the given Cursor by
	 * calling createFromCurrentCursorPosition on each row of the Cursor.
	 *
	 * @param cursor
	 *            the Cursor that will be converted into a List of objects of the template type of
	 *            the DatabaseManager
	 * @return a List of objects of the template type of the DatabaseManager corresponding to each
	 *         row of data in the Cursor.
	 */
	protected List<ObjType> getObjectsFromCursor(Cursor cursor) {
		// The loop runs on the row count rather than moveToNext's result; an empty cursor yields
		// an empty list. The cursor is closed here, so callers must not reuse it.
		final int numResults = cursor.getCount();
		final List<ObjType> returnList = new ArrayList<ObjType>(numResults);
		
		cursor.moveToFirst();
		for (int index = 0; index < numResults; ++index) {
			final ObjType newObj = createFromCurrentCursorPosition(cursor);
			// Every row read is also put in the cache, replacing any cached object with the same
			// key.
			addLocal(newObj);
	
			returnList.add(newObj);
			cursor.moveToNext();
		}
		cursor.close();
		return returnList;
	}
	
	
	/*
	 * Retrieves the number of rows from the sqlite database where the *fieldName* field is equal to *id*
	 */
	private int getCountWhere(SQLiteDatabase db, String fieldName, String id) {
		
		// The id is bound as an argument, but the field name is pasted into the SQL and must be a
		// real column name.
		String fieldVal = String.format("%1$s = (?)", fieldName);
		Cursor c = db.query(getTableName(),countString,fieldVal,new String[]{id},null,null,null);
		int ret = 0;

		try {
			c.moveToFirst();

			// A count query always returns one row; the check only guards against an empty cursor,
			// leaving 0.
			if (!c.isAfterLast()) {
				ret = c.getInt(0);
			}
		} finally {
			c.close();
		}	

		return ret;

	}
	
	public int getCount() {
		return getCount(helper.getReadableDatabase());
	}
	
	private int getCount(SQLiteDatabase db) {
		Cursor c = db.query(getTableName(),countString,null,null,null,null,null);
		int ret = 0;

		try {
			c.moveToFirst();

			if (!c.isAfterLast()) {
				ret = c.getInt(0);
			}
		} finally {
			c.close();
		}

		return ret;
	}
	
	protected boolean doesObjectExist(SQLiteDatabase db, ObjType target) {
		return doesObjectExist(db, target.getPrimaryKeyFieldName(), target.getPrimaryKeyValue());
	}

	protected boolean doesObjectExist(SQLiteDatabase db, String uuidField, String val) {
		return getCountWhere(db, uuidField, val) > 0;
	}
	
	/**
	 * Cache removal and the removed event happen before the row is deleted, so listeners see the
	 * object gone even if the delete throws. Returns false when no object with that key is found.
	 */
	public boolean deleteObjectByPrimaryKey(String uuid) {
		boolean result = false;
		final SQLiteDatabase db = helper.getWritableDatabase();
		
		final ObjType objToDelete = getByPrimaryKey(uuid);
		if (objToDelete != null) {			
			removeLocal(uuid);
			fireRemovedEvent(objToDelete);
			
			result = internalWipeRowsWhere(db, getTableName(), getPrimaryKeyColumnName() + " = (?)", 
					new String[] {uuid});
		}
		
		return result;
	}
	
	protected boolean internalWipeRowsWhere(SQLiteDatabase db, String tableName, 
			String whereClause, String[] whereClauseArguments) {
		boolean result = false;
		
		// A null where clause would delete every row, so it is refused and false is returned.
		if ( whereClause == null ) {
			log.error("Failed to delete rows: where clause is null");
		} else {
			if ( whereClauseArguments == null ) {
				whereClauseArguments = new String[] { };
			}
			
			// The transaction state is compared before and after to log a delete that leaves a
			// transaction opened or closed unexpectedly.
			final boolean inTransaction = db.inTransaction();
			try {
				db.delete(tableName, whereClause, whereClauseArguments);
			} finally {
				if ( db.inTransaction() != inTransaction ) {
					log.error("inTransaction state %1$s does not match ending transaction state", Boolean.toString(inTransaction));
				}
			}
			
			// True means the delete ran, not that any row matched.
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Builds a list for an SQL IN clause, e.g. [a, b'c] gives 'a','b''c'. No ids gives an empty
	 * string. A null id is written as 'null'.
	 */
	protected static String commaSeperatedSingleQuotedList(Iterable<String> ids) {
		final StringBuilder sb = new StringBuilder();
		
		int ct = 0;
		
		for (final String id : ids) {
			final int ct1 = ct + 1;
			// Double embedded single quotes so each id stays a single SQL literal
			final String quoted = id == null ? null : id.replace("'", "''");
			if (ct == 0) {
				sb.append("'").append(quoted).append("'");
			} else {
				sb.append(",'").append(quoted).append("'");
			}
			ct = ct1;
		}
		
		return sb.toString();
	}

	protected boolean tryInsertRow(SQLiteDatabase db, ObjType target) {

		try {
			final long row = db.insertWithOnConflict(target.getTableName(), null,  
					target.asContentValues(),SQLiteDatabase.CONFLICT_FAIL);
			
			// insertWithOnConflict returns -1 on failure, including a CONFLICT_FAIL conflict;
			// nothing is cached or fired then.
			if (row == -1) {
				return false;
			} else {
				if (target instanceof Usage) {
					// Usage takes its event id from the id of the inserted row
					((Usage) target).setEventId(Long.toString(row));
				}
				// The added event fires before the object is cached, so a listener calling
				// getByPrimaryKey may go to the database.
				fireAddedEvent(target);
				addLocal(target);
				return true;
			}
		} catch (Exception e) {
			log.error("tryInsertRow failed", e);
			return false;
		}
	}

	/*
	 * Attempts to update the database using the given object
	 *
	 * Returns true if the update was successful, false otherwise
	 */
	protected boolean tryUpdateRow(SQLiteDatabase db, ObjType target) {

		try {
			final long row = db.updateWithOnConflict(target.getTableName(), 
					target.asContentValuesForUpdate(), 
					String.format("%1$s = ?", target.getPrimaryKeyFieldName()),
					new String[]{target.getPrimaryKeyValue()},
					SQLiteDatabase.CONFLICT_FAIL);

			// The result is the number of rows changed; 0 means no row had this primary key, so an
			// update never inserts.
			if (row <= 0) {
				return false;
			} else {
				fireUpdatedEvent(target);
				addLocal(target);
				return true;
			}
		} catch (Exception e) {
			log.error("tryUpdateRow failed", e);
			return false;
		}

	}
	
	public Cursor getCursorFor(SQLiteDatabase db, String[] fieldNames, String whereClause,
			String[] whereArgs, String sortOrder) {

		Cursor c = db.query(getTableName(), fieldNames, whereClause, whereArgs, null,
				null, sortOrder);
		
		// The caller owns the returned cursor and must close it
		return c;
	}
		
	/**
	 * Gets the ObjType object with the given id from the database. If no
	 * object exists in the database with the given ID or the id is null, null will be returned.
	 *
	 * @param id
	 *            the ID of the object
	 * @return the object with the given ID or null
	 */
	public ObjType getByPrimaryKey(String id) {
		// First, check if the object exists in the internal cache.
		ObjType localObj = getLocal(id);
		// A cache miss includes a reference whose object was reclaimed; getLocal drops that entry.
		if (localObj == null) {
			// The object was not in the internal cache so fetch it from the database.
			localObj = getByPrimaryKeyFromDB(id);
		}
		return localObj;
	}

	/**
	 * Fetches the ObjType object associated with the given id from the
	 * database. If no object exists in the database with the given ID, null will be returned.
	 *
	 * @param id
	 *            the ID of the object
	 * @return the object with the given ID or null
	 */
	private ObjType getByPrimaryKeyFromDB(String id) {
		SQLiteDatabase db = helper.getReadableDatabase();
		
		Databaseable newdb = null;
		Cursor cursor = null;
		try {	
			cursor = db.query(getTableName(), 
					null, 
					getPrimaryKeyColumnName() + " = (?)", 
					new String[] { id }, 
					null, null, null);
			
			int nel = cursor.getCount();
			// Only the first matching row is used; with no match the cache is left untouched.
			if (nel <= 0) {
				return null;
			}
			cursor.moveToFirst();
			
			newdb = createFromCurrentCursorPosition(cursor);
			addLocal((ObjType) newdb);
			return (ObjType) newdb;
		} catch (Exception e) {
			log.error("getByprimaryKey failed for key %2$s of table %1$s", e, getTableName(), id);
			return null;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Removes an element of the local cache. This is done if the element is known to exist in the
	 * local cache and is removed from the database.
	 *
	 * @param id
	 *            the ID of the object to remove from the cache
	 */
	protected void removeLocal(String id) {
		localCache.remove(id);
	}


	/**
	 * Adds an object with the given ID to the local cache so it doesn't have to be pulled from the
	 * database again.
	 *
	 * @param databasable object to add to the local cache
	 */
	protected void addLocal(ObjType databasable) {
		// The key is a new String copy of the primary key value; a null primary key value throws
		// here.
		localCache.put(new String(databasable.getPrimaryKeyValue()), new SoftReference<ObjType>(databasable));
	}

	/**
	 * Gets an object from the local cache or null if the object is not currently in the local
	 * cache.
	 *
	 * @param id
	 *            the ID of the object to fetch from the local cache
	 * @return the object with the given ID or null if the object was not in the local cache
	 */
	protected ObjType getLocal(String id) {
		final Reference<ObjType> ref = localCache.get(id);
		if (ref == null) {
			return null;
		} else {
			final ObjType dbe = ref.get();

			if (dbe != null) {
				return dbe;
			} else {				
				removeLocal(id);
				return null;
			}
		}
	}
	
	/**
	 * Not synchronized; concurrent use from several threads needs outside locking.
	 */
	final protected HashMap<String, Reference<ObjType>> localCache = new HashMap<String, Reference<ObjType>>();
	
	abstract public Object decodeJSON(String json) throws JSONException;
	
	protected abstract void fireRemovedEvent(ObjType obj);
	protected abstract void fireAddedEvent(ObjType obj);
	protected abstract void fireUpdatedEvent(ObjType obj);
		
	protected abstract ObjType createFromCurrentCursorPosition(Cursor c);
	
	protected abstract String getPrimaryKeyColumnName();	
	protected abstract String getTableName();
}
