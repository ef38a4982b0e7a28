/*
 * Lets an object describe its own table row: table name, primary key field and value,
 * ContentValues in full and for updates, and cursor column names.
 */
package com.rentatix.rentatix.interfaces;

import android.content.ContentValues;

public interface Databaseable {
	
	public String getPrimaryKeyFieldName();
	public String getPrimaryKeyValue();
	public ContentValues asContentValues();
	public ContentValues asContentValuesForUpdate();
	public String getTableName();
	public String[] getConstructorCursorValues();
	

}
