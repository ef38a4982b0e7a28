package com.rentatix.rentatix.repository;

import android.content.ContentValues;

/**
 * Converts a DatabaseInterchange object into ContentValues using the field list of a table
 * description.
 */
public class DatabaseContentValuesHelper
{
	/**
	 * Builds a ContentValues object from the given object using the fields of the table description.
	 * 
	 * @param desc
	 *            the table description whose fields are read
	 * @param obj
	 *            the object whose data should be converted into a ContentValues object
	 * @return a ContentValues object containing the data from the object
	 */
	public ContentValues CreateContentValuesForObject(DatabaseTableDescription desc, DatabaseInterchange obj)
	{
		final ContentValues values = new ContentValues();
		
		for ( DatabaseFieldDescription field : desc.getFields() )
		{
			final String 	key = field.getFieldName();
			// The field ID picks which getter slot on the object supplies the value for this
			// column.
			final int 		fid = field.getFieldID();
			
			switch(field.getFieldType())
			{
				case PRIMARYKEY:
					values.put(key, obj.GetPrimaryKeyField(fid));
					break;
				case BOOLEAN:
					values.put(key, obj.GetBooleanField(fid));
					break;
				case DATE:
					// Dates are stored as milliseconds since the epoch; a null date throws here.
					values.put(key, obj.GetDateField(fid).getTime());
					break;
				case FLOATINGPOINT:
					values.put(key, obj.GetRealField(fid));
					break;
				case ICON:
					values.put(key, obj.GetICONField(fid));
					break;
				case INT:
					values.put(key, obj.GetIntegerField(fid));
					break;
				case STRING:
					values.put(key, obj.GetStringField(fid));
					break;
				case UUID:
					values.put(key, obj.GetUUIDField(fid));
					break;
			}
		}
		return values;
	}
	
}
