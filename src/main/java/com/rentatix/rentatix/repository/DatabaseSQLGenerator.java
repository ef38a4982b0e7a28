package com.rentatix.rentatix.repository;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A static helper class for Database Interchange Objects
 */
public class DatabaseSQLGenerator {

    /**
     * Generates a create statement for a table
     * Get this from generateCreateStatements, it is weird to
     * call it without plural names
     *
     * @param table the table to base your statement on
     * @return a create statement
     */
    public static String generateCreateStatement(DatabaseTableDescription table) {
        StringBuilder createStatement = new StringBuilder();
        // Table and field names are put into the SQL text as they are, with no quoting, so they
        // must already be valid SQLite identifiers.
        createStatement.append(String.format("CREATE TABLE %1$s (",table.getTableName()));
        // The flag puts a separator before every field except the first, so two fields give
        // "CREATE TABLE t (a X, b Y)". A table with no fields gives "CREATE TABLE t ()".
        boolean comma = false;
        for (DatabaseFieldDescription field : table.getFields()) {
            if (comma) {
                createStatement.append(", ");
            } else {
                comma = true;
            }
            createStatement.append(String.format("%1$s %2$s", field.getFieldName(), field.SQLiteType()));
        }
        createStatement.append(")");
        return createStatement.toString();
    }

    /**
     * Generates a drop SQL statement for a table,
     * Get this from generateDropStatements, it is weird
     * to call it without plural names
     *
     * @param table the table to base your statement on
     * @return a drop statement
     */
    public static String generateDropStatement(DatabaseTableDescription table) {
        // With IF EXISTS, dropping a table that was never created is not an error, so the whole
        // set can be dropped from any state.
        return String.format("DROP TABLE IF EXISTS %1$s", table.getTableName());
    }

    /**
     * Generates a list of table create statements for an entire database
     *
     * @param tables the set of tables
     * @return a collection of create statements
     */
    public static Collection<String> generateCreateStatements(DatabaseTableDescription[] tables) {

        // The statements keep the order of the tables array, so any ordering that the tables need
        // comes from the caller.
        ArrayList<String> statements = new ArrayList<String>();
        for (DatabaseTableDescription table : tables) {
            statements.add(generateCreateStatement(table));
        }
        return statements;
    }

    /**
     * Generates a list of Drop statements for and entire database
     *
     * @param tables the set of tables
     * @return a collection of drop tables
     */
    public static Collection<String> generateDropStatements(DatabaseTableDescription[] tables) {
        ArrayList<String> statements = new ArrayList<String>();
        for (DatabaseTableDescription table : tables) {
            statements.add(generateDropStatement(table));
        }
        return statements;
    }

    /**
     * Generates an exists statement that looks for the value
     * of the preferred lookup field.
     *
     * @param source the source object
     * @return a select statement with uses the preferred lookup field value
     */
    public static String getObjectExistsStatement(DatabaseInterchange source) {
        DatabaseTableDescription table = source.GetTableDescription();
        DatabaseFieldDescription preferredField = table.getPreferredLookupField();

        String preferredFieldName = preferredField.getFieldName();
        String tableName = table.getTableName();
        // This throws if the table has no field whose ID matches its preferred lookup ID, or if
        // the field's value on the source is null.
        String fieldVal = preferredField.getFieldFromDatabaseInterchange(source).toString();

        DatabaseFieldDescription.FieldType ft = preferredField.getFieldType();
        // Only primary key, string and UUID values are quoted. Every other type is put in as its
        // toString text.
        if(ft == DatabaseFieldDescription.FieldType.PRIMARYKEY || ft==DatabaseFieldDescription.FieldType.STRING || ft == DatabaseFieldDescription.FieldType.UUID){
            // embedded quotes are doubled so the value cannot end the quoted literal
            fieldVal = "\"" + fieldVal.replace("\"", "\"\"") + "\"";
        }

        // With "IS", a lookup value of NULL still compares. Name "id", table "t" and value abc
        // give: SELECT id from t where id IS "abc".
        String SelectStatement = String.format("SELECT %1$s from %2$s where %1$s IS %3$s", preferredFieldName, tableName, fieldVal);

        return SelectStatement;
    }

    /**
     * Not implemented; always returns null.
     */
    public static String generateInsertStatement(DatabaseInterchange source, DatabaseTableDescription table) {
        return null;



    }
}
