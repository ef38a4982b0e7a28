/*
 * Describes one table column as a name, one of eight type tags and an integer id; the id is handed
 * to a DatabaseInterchange object to pick which of its values to read or write. SQLiteType maps
 * the tag to an SQLite column type, getFieldFromDatabaseInterchange and addToContentValues pull
 * the value out of an object, and setValue copies a cursor column back into it. All three fields
 * are final, so a description never changes after construction.
 */
package com.rentatix.rentatix.repository;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

public class DatabaseFieldDescription {	
	public enum FieldType { PRIMARYKEY, STRING, FLOATINGPOINT, DATE, BOOLEAN, UUID, INT, ICON }
	
	final private String fieldName;
	final private FieldType fieldType;
	/**
	 * Not a column index: it is passed unchanged to the getters and setters of DatabaseInterchange
	 * to select one of the object's values.
	 */
	final private int fieldID;
	
	public DatabaseFieldDescription(String name , FieldType type, int FieldID)
	{
		fieldName = name;
		fieldType = type; 
		fieldID = FieldID;
	}
	
	public String getFieldName()
	{
		return fieldName;
	}
	
	public FieldType getFieldType()
	{
		return fieldType;
	}
	
	public int getFieldID()
	{
		return fieldID;
	}
	
	/**
	 * DATE and UUID share TEXT with STRING, and BOOLEAN shares INTEGER with INT, so the declared
	 * column type alone does not tell these tags apart.
	 */
	public String SQLiteType()
	{
		switch(fieldType)
		{
			case PRIMARYKEY:
				return "INTEGER PRIMARY KEY";
			case STRING:
				return "TEXT";
			case FLOATINGPOINT:
				return "REAL";
			case DATE:
				return "TEXT";
			case UUID:
				return "TEXT";
			case INT:
				return "INTEGER";
			case BOOLEAN:
				return "INTEGER";
			case ICON:
				return "BLOB";	
		}
		return null;
	}
	
	
	public Object getFieldFromDatabaseInterchange(DatabaseInterchange obj)
	{
		switch(fieldType)
		{
			case PRIMARYKEY:
				return obj.GetPrimaryKeyField(fieldID);
			case STRING:
				return obj.GetStringField(fieldID);
			case FLOATINGPOINT:
				return obj.GetRealField(fieldID);
			case DATE:
				return obj.GetDateField(fieldID);
			case UUID:
				return obj.GetUUIDField(fieldID);
			case INT:
				return obj.GetIntegerField(fieldID);
			case BOOLEAN:
				// BOOLEAN is read through the boolean getter, as in addToContentValues.
				return obj.GetBooleanField(fieldID);
			case ICON:
				return obj.GetICONField(fieldID);
			default:
				return null;	
		}
	}
	
	public ContentValues addToContentValues(ContentValues values,DatabaseInterchange obj)
	{
		switch(fieldType)
		{
			case PRIMARYKEY:
				values.put(fieldName,obj.GetPrimaryKeyField(fieldID));
				break;
			case STRING:
				values.put(fieldName,obj.GetStringField(fieldID));
				break;
			case FLOATINGPOINT:
				values.put(fieldName,obj.GetRealField(fieldID));
				break;
			case DATE:
				// Dates go in as milliseconds since the epoch from getTime(), which setValue reads
				// back with getLong.
				values.put(fieldName,obj.GetDateField(fieldID).getTime());
				break;
			case UUID:
				values.put(fieldName,obj.GetUUIDField(fieldID));
				break;
			case INT:
				values.put(fieldName,obj.GetIntegerField(fieldID));
				break;
			case BOOLEAN:
				values.put(fieldName,obj.GetBooleanField(fieldID));
				break;
			case ICON:
				values.put(fieldName,obj.GetICONField(fieldID));
				break;
			default:
				break;	
		}
		return values;
	}
	
	
	public boolean setValue(DatabaseInterchange obj,Cursor cursor)
	{
		// The column is found by name, so the cursor's column order does not matter; an absent
		// column returns false and leaves obj unchanged.
		final int index = cursor.getColumnIndex(getFieldName());
		if ( index == -1 )
		{
			return false;
		}
		
		switch(fieldType)
		{
			case PRIMARYKEY:
				obj.SetPrimaryKeyField(fieldID,cursor.getInt(index));
				return true;
			case STRING:
				obj.SetStringField(fieldID,cursor.getString(index));
				return true;
			case FLOATINGPOINT:
				obj.SetRealField(fieldID, cursor.getDouble(index));
				return true;
			case DATE:
				obj.SetDateField(fieldID, new Date(cursor.getLong(index)));
				return true;
			case UUID:
				obj.SetUUIDField(fieldID,cursor.getString(index));
				return true;
			case INT:
				obj.SetIntegerField(fieldID,cursor.getInt(index));
				return true;
			case BOOLEAN:
				// Any non-zero stored integer reads back as true.
				obj.SetBooleanField(fieldID,( cursor.getInt(index) != 0 ));
				return true;
			case ICON:
				obj.SetICONField(fieldID,cursor.getBlob(index));
				return true;
			default:
				break;	
		}
		return false;
	}
}
