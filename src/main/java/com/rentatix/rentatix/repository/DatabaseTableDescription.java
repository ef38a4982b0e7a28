/*
 * Describes one table: its name, its field descriptions, the field id used for lookups, and the
 * class of interchange object its rows map to. New objects are built by reflection from that
 * class, then filled from a cursor by letting each field description set its own value. Lookups
 * resolve the preferred field by matching field ids, and the non-primary-key fields can be
 * gathered into ContentValues.
 */
package com.rentatix.rentatix.repository;

import android.content.ContentValues;
import android.database.Cursor;

import com.rentatix.rentatix.application.ALog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Table description is meant to be used in
 * combination with database interchange object
 * to populate a table.
 *
 */
public class DatabaseTableDescription {

    private static final ALog log = new ALog("datTabDes");

    /**
     * Creates a new Database Object
     *
     * @return a new database interchange object
     */
    public DatabaseInterchange CreateNew() {
        try {
            // A null parameter-type array selects the public no-argument constructor; every
            // reflective failure below is logged and then falls through to the null return.
            Constructor<?> c = getTheClass().getConstructor((Class<?>[]) null);
            if (c != null) {
                return (DatabaseInterchange) c.newInstance();
            }
        } catch (SecurityException e){
            log.error("CreateNew - SecurityException: ",e);
        } catch (NoSuchMethodException e){
            log.error("CreateNew - NoSuchMethodException: ",e);
        } catch (IllegalArgumentException e){
            log.error("CreateNew - IllegalArgumentException: ",e);
        } catch (InstantiationException e){
            log.error("CreateNew - InstantiationException: ",e);
        } catch (IllegalAccessException e){
            log.error("CreateNew - IllegalAccessException: ",e);
        } catch (InvocationTargetException e){
            log.error("CreateNew - InvocationTargetException: ",e);
        }
        // Reached only when construction failed, so callers such as CreateAndPopulate get null
        // back.
        return null;
    }

    private final String tableName;
    private final DatabaseFieldDescription[] fields;
    /**
     * Holds a field id matched against getFieldID, not an index into fields.
     */
    private final int preferredLookupField;
    private final Class theClass;

    public DatabaseTableDescription(Class<?> Class,String TableName, DatabaseFieldDescription[] Fields, int PreferredLookupField){
        tableName = TableName;
        fields = Fields;
        preferredLookupField = PreferredLookupField;
        theClass = Class;
    }

    public String getTableName() {
        return tableName;
    }

    public DatabaseFieldDescription[] getFields() {
        return fields;
    }

    public int getPreferredLookupFieldID() {
        return preferredLookupField;
    }

    public DatabaseFieldDescription getPreferredLookupField() {
        // Resolved by id on each call, so this is null when no field carries that id.
        return this.getField(preferredLookupField);
    }
    public Object getPreferredLookupFieldValue(DatabaseInterchange target) {
        return getPreferredLookupField().getFieldFromDatabaseInterchange(target);
    }

    public String getPreferredLookupFieldName(){
        DatabaseFieldDescription field = getPreferredLookupField();
        return (field != null ? field.getFieldName() : null);
    }



    /**
     * Linear scan that returns the first field whose id matches. For example, with fields whose
     * ids are 3 and 7, asking for 7 returns the second field even though its array index is 1.
     */
    public DatabaseFieldDescription getField(int fieldNumber) {
        for (DatabaseFieldDescription description : this.getFields()) {
            if (description.getFieldID() == fieldNumber) {
                return description;
            }
        }
        return null;
    }

    public ContentValues getNonPrimaryKeyContentValuesForTarget(DatabaseInterchange target){
        ContentValues value = new ContentValues();
        for(DatabaseFieldDescription field:getFields()){
            // Primary key fields are left out, so the result carries only the other columns.
            if(field.getFieldType()!= DatabaseFieldDescription.FieldType.PRIMARYKEY){
                field.addToContentValues(value, target);
            }
        }
        return value;
    }

    public DatabaseInterchange CreateAndPopulate(Cursor cursor) {
        // Each field then sets its value on the new object from the cursor, in array order.
        DatabaseInterchange ret = CreateNew();
        for (DatabaseFieldDescription field : this.fields) {
            field.setValue(ret, cursor);
        }
        return ret;
    }

    public Class<?> getTheClass() {
        return theClass;
    }
}
