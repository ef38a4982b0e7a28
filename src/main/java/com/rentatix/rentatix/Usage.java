/*
 * Represents one usage event, built either fresh with the current time or from a database cursor
 * row. It converts to ContentValues for the usages table or to JSON. As a Databaseable it reports
 * its table name, its primary key field and value, and the columns the cursor constructor needs.
 * eventId stays null for a fresh event until setEventId assigns one.
 */
package com.rentatix.rentatix;

import android.content.ContentValues;
import android.database.Cursor;

import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.augmentationevents.EventType;
import com.rentatix.rentatix.interfaces.Databaseable;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Usage implements Databaseable
{
	public static final String tableName = "usages";

	public final static String eventIdKey = "eventId";
	public final static String eventTypeKey = "eventType";
	public final static String userIdKey = "userId";
	public final static String userNameKey = "userName";		// username
	public final static String augLinkIdKey = "augLinkId";		// our aura Id
	public final static String eventTimeKey = "eventTime";
	public final static String eventDataKey = "eventData";
	public final static String urlKey = "url";

	/**
	 * JSON output uses timestamp for the event time, while the database column is eventTime.
	 */
	public final static String eventTimeJSONKey = "timestamp";
	
	private EventType eventType;
	private String eventData;
	private String eventId;
	private double eventTime;
	private String userName;
	private String userId;

	/**
	 * Exactly the six columns the cursor constructor reads. A query feeding that constructor must
	 * select all of them.
	 */
	public final static String[] constructorRequiredFields = { eventTypeKey, eventDataKey, eventIdKey, eventTimeKey, userNameKey, userIdKey};
	
	private static final ALog log = new ALog("Usages");

	/**
	 * The event time is built by integer division by 1000, which drops the milliseconds before
	 * widening to double, so 12,345 ms gives 12.0.
	 */
	public Usage(EventType avEventType, String eventData, String userName, String userId)
	{
		eventType = avEventType;
		// A null payload becomes the text of an empty JSONObject, {}, which getUsageAsJSON treats
		// as carrying no augLinkId.
		if (eventData == null)
		{
			JSONObject json = new JSONObject();
			this.eventData = json.toString();
		}
		else
			this.eventData = eventData;
		// whole seconds since the epoch
		eventTime = Calendar.getInstance().getTimeInMillis() / 1000;
		this.userName = userName;
		this.userId = userId;
	}

	/**
	 * Reads each column by name. The event type is stored as its cVal integer and mapped back
	 * through EventType.getFromCVal.
	 */
	public Usage(Cursor values)
	{
		eventId = values.getString(values.getColumnIndex(eventIdKey));
		eventType = EventType.getFromCVal(values.getInt(values.getColumnIndex(Usage.eventTypeKey)));
		eventTime = values.getDouble(values.getColumnIndex(Usage.eventTimeKey));
		eventData = values.getString(values.getColumnIndex(Usage.eventDataKey));
		userName = values.getString(values.getColumnIndex(Usage.userNameKey));
		userId = values.getString(values.getColumnIndex(Usage.userIdKey));
	}

	public EventType getEventType() 
	{
		return eventType;
	}

	public String getEventData() 
	{
		return eventData;
	}

	public String getEventId() 
	{
		return eventId;
	}
	
	public void setEventId(String eventId)
	{
		this.eventId = eventId;
	}
	
	public double getEventTime() {
		return eventTime;
	}

	public String getUserName() 
	{
		return userName;
	}

	public String getUserId()
	{
		return userId;
	}

	public String getTableName()
	{
		return tableName;
	}

	/**
	 * Insert form: the update values plus eventId. asContentValuesForUpdate leaves the key out, so
	 * an update does not rewrite it.
	 */
	public ContentValues asContentValues()
	{
		ContentValues ret = this.asContentValuesForUpdate();
		ret.put(eventIdKey, eventId);
		return ret;
	}

	public ContentValues asContentValuesForUpdate()
	{
		ContentValues ret = new ContentValues();
		ret.put(eventTypeKey, eventType.getcVal());
		ret.put(eventDataKey, eventData);
		ret.put(eventTimeKey, eventTime);
		ret.put(userNameKey, userName);
		ret.put(userIdKey, userId);
		return ret;
	}

	public String getPrimaryKeyFieldName()
	{
		return eventIdKey;
	}

	public String getPrimaryKeyValue()
	{
		return eventId;
	}

	public String[] getConstructorCursorValues()
	{
		return constructorRequiredFields;
	}

	/**
	 * The event type is written as a string of its cVal. When eventData is anything but {}, it is
	 * parsed and its augLinkId copied to the top level. If parsing fails or the key is absent, the
	 * error is logged and the object is returned with every field except augLinkId.
	 */
	public JSONObject getUsageAsJSON()
	{
        JSONObject json = new JSONObject();
        try 
        {
   			json.put(eventIdKey, eventId);
   			json.put(eventTimeJSONKey, eventTime);
   			json.put(eventDataKey, eventData);
   			json.put(eventTypeKey, Integer.toString(eventType.getcVal()));
   			json.put(userNameKey, userName);
   			json.put(userIdKey, userId);
   			if ( !eventData.equals("{}") )
   			{
   				JSONObject subJson = new JSONObject(eventData);
   				json.put(augLinkIdKey, subJson.get(augLinkIdKey));
   			}
		} 
        catch (JSONException e) 
		{
        	log.error("Error creating JSON object:", e);
		}
        return json;
	}
}
