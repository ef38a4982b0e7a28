/*
 * Lets an object expose its column values by typed integer index, so DatabaseFieldDescription can
 * copy them to and from ContentValues and cursor rows without knowing the object's class. Each
 * getter pairs with a setter except GetTableDescription.
 */
package com.rentatix.rentatix.repository;

import java.util.Date;

public interface DatabaseInterchange {
	String GetUUIDField(int uuididx);
	String GetStringField(int stringidx);
	Date GetDateField(int stringidx);
	Double GetRealField(int realidx);
	Boolean GetBooleanField(int booleanidx);
	DatabaseTableDescription GetTableDescription();
	Integer GetIntegerField(int integeridx);
	Integer GetPrimaryKeyField(int integeridx);
	byte[] GetICONField(int iconidx);

	void SetUUIDField(int uuididx,String uuid);
	void SetStringField(int stringidx,String string);
	void SetDateField(int stringidx,Date date);
	void SetRealField(int realidx,double real);
	void SetBooleanField(int booleanidx,Boolean bool);
	void SetIntegerField(int integeridx,Integer integer);
	void SetPrimaryKeyField(int primaryidx,Integer primarykey);
	void SetICONField(int iconidx,byte[] icon);
	
}
