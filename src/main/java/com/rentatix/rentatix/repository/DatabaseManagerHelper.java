/*
 * Builds and migrates the SQLite schema from plain-text SQL files in the app's extracted resource
 * directory. The base file is run on create, and one file per version step is run on upgrade, one
 * statement per line. After success the extracted schema directory is deleted, and an upgrade also
 * invalidates the tracker cache and calls TrackerAndHappeningDownloader.tickle. Every open turns
 * off synchronous writes.
 */
package com.rentatix.rentatix.repository;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.ALog;
import com.rentatix.rentatix.application.AppContext;
import com.rentatix.rentatix.application.ResourceLoader;
import com.rentatix.rentatix.application.TrackerAndHappeningDownloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DatabaseManagerHelper extends SQLiteOpenHelper {
	private static final String databaseName = "rentatix.db";
	private static final ALog log = new ALog("dbhelper");

	private static final String schemaDir = "schema";
	private static final String baseSchemaPath = "base";
    
	/**
	 * Names one upgrade step's file; for example, old 3 and new 4 give "3_4".
	 */
	private static final String addOnSchemaPathFormate = "%1$d_%2$d";
    private final Context context;
	
	/**
	 * Returns null when the file cannot be opened, after logging; executeStatementsFromAsset
	 * treats null as failure.
	 */
	private InputStream openSchemaCommands(File schemaFile){
        FileInputStream fin;

        try{
        	fin = new FileInputStream(schemaFile);
        } catch (IOException e) {
        	fin=null;
            log.error("getInputStreamForBaseSchema: Cannot load base database schema file: %1$s", e, schemaFile.getPath());
        }
		return fin;
	}
	
	/**
	 * version is the schema number SQLiteOpenHelper compares with the one stored in the database
	 * file to choose between onCreate and onUpgrade.
	 */
	public DatabaseManagerHelper(Context context, int version) {
		super(context, databaseName, null, version);
		this.context = context;
	}
	
    /** Called when the database is opened.
	 *  Turns off fsync on all transactions.
	 */
	@Override
	public void onOpen(SQLiteDatabase db){
        super.onOpen(db);
        // With synchronous off, SQLite hands writes to the OS without waiting for them to reach
        // disk, trading durability on power loss for speed.
        db.execSQL("PRAGMA synchronous = off"); 
	}
	
	private String getPathNameForSchemaUpgrade(int oldVersion, int newVersion) {
		return String.format(addOnSchemaPathFormate, oldVersion, newVersion);
	}

    @Override
    public void onCreate(SQLiteDatabase database) {
        log.info("Create database");

        // Create base level schema
        
        File schemaPath = new File(ResourceLoader.getExtractedResourceDir(AppContext.getAppContext(), R.raw.rentatix_res), schemaDir);
        File schemaFile = new File(schemaPath, baseSchemaPath);
        // A missing base file or any failing statement throws, which aborts creation rather than
        // leaving a partly built schema recorded as current.
        if (!executeStatementsFromAsset(database, schemaFile, false)) {
            throw new SQLException("failed to create database schema from " + schemaFile.getPath());
        }
        
        // The extracted schema directory is deleted after a successful create.
        ResourceLoader.removeDirectory(schemaPath);
    }
	
	/**
	 * Each line must hold one complete statement; empty lines and lines starting with '#' are
	 * skipped. Returns false if the file cannot be opened or at the first statement that throws,
	 * leaving later lines unrun. An IOException while reading is only logged and still returns
	 * true.
	 */
	public boolean executeStatementsFromAsset(SQLiteDatabase database, File schemaFile, boolean upgrade)
	{
        boolean success = false;
		InputStream schemaStream = openSchemaCommands(schemaFile);
		if(schemaStream != null){
            success = true;
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(schemaStream));
            String sql;

            // Recorded so the finally block can detect a script that opened or closed a
            // transaction without the matching statement; a mismatch is only logged.
            boolean inTransaction = database.inTransaction();

            try {

                while ((sql = inputReader.readLine()) != null) {
                    try {
                        log.info("Execute sql: %1$s", sql);

                        if(sql.length() >0 && sql.charAt(0) != '#') {
                            database.execSQL(sql);
                        }
                    } catch (Exception e) {
                        log.error("sql execute failed, sql is %1$s", e, sql);
                        return false;
                    }
                }
            } catch (IOException e) {
                log.error("sql execute failed", e);
            } finally {
            	if (database.inTransaction() != inTransaction) {
            		log.error("inTransaction state %1$s does not match ending transaction state", Boolean.toString(inTransaction));
            	}
                // Closing the reader also closes the FileInputStream beneath it, including after
                // the early return.
                try{
                    inputReader.close();
                } catch (IOException e)
                {
                	log.error("close of buffered reader failed", e);
                }
            }
		}
        return success;
	}
    
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        
        String upgradePath;
        
        File schemaPath = new File(ResourceLoader.getExtractedResourceDir(AppContext.getAppContext(), R.raw.rentatix_res), schemaDir);
        
        // Walks one version at a time; for example, old 2 and new 4 run "2_3" then "3_4", so every
        // intermediate file must exist.
        for(int ct=oldVersion; ct < newVersion; ++ct)
        {
	        log.info("Upgrade schema %1$d to %2$d", ct, ct+1 );
	        upgradePath = getPathNameForSchemaUpgrade(ct, ct+1);        
	        File schemaFile = new File(schemaPath, upgradePath);
	        if (!executeStatementsFromAsset(database, schemaFile, true)) {
	        	log.error("failed to upgrade database from version %1$d to %2$d, step %3$d", oldVersion, newVersion, ct);
	        	// On failure it throws, so the schema directory is kept, the tracker cache is not
	        	// invalidated, and SQLiteOpenHelper rolls back without recording newVersion.
	        	throw new SQLException("failed to upgrade database schema at step " + ct);
	        }
        }
        
        // Reached only after every step has succeeded.
        ResourceLoader.removeDirectory(schemaPath);
        
        AppContext appContext = AppContext.getAppContext();
        appContext.getTracker().invalidateCache();
        TrackerAndHappeningDownloader.tickle();
    }
    

    
}
