/*
 * Keeps soft meter state for each service ID in a one-table SQLite database through Android's
 * SQLiteOpenHelper. A row is inserted once with addSoftMeterData, then overwritten from a
 * Softmeter object with updateSoftmeterData. It is read back as a map of doubles keyed by column
 * name and removed with deleteSoftmeterData. SERVICE_ID is the primary key, so each service has at
 * most one row. A version change drops the table and recreates it empty.
 */
package ralleren.driver.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ralleren.driver.Softmeter;

import java.util.HashMap;
import java.util.Map;

public class SoftMeterDataBaseHandler extends SQLiteOpenHelper 
{
     // All Static variables
     // Database Version
     private static final int DATABASE_VERSION = 1;
     // Database Name
     private static final String DATABASE_NAME = "SoftMeterManager";
     // Meter table name
     private static final String TABLE_NAME = "SOFT_METER";
     // Meter Table Columns names
     private static final String SERVICE_ID = "SERVICE_ID";
     /**
      * Stored as INTEGER but returned as a double by getSoftMeterData, like every other column.
      */
     private static final String K = "K";
	 private static final String TRIP_TOTAL_TIME = "TRIP_TOTAL_TIME";	// Total trip time 
	 private static final String TRIP_TOTAL_DISTANCE = "TRIP_TOTAL_DISTANCE"; // Total trip Distance
	 private static final String ACCUMULATE_DELTA_TIME = "ACCUMULATE_DELTA_TIME"; // Accumulated delta time
	 private static final String ACCUMULATE_DELTA_DISTANCE = "ACCUMULATE_DELTA_DISTANCE"; // Accumulated delta distance
	 private static final String SOFT_METER_VALUE = "SOFT_METER_VALUE";		// SoftMeter value
	 
     public SoftMeterDataBaseHandler(Context context)
     {
          // The database file is created and onCreate runs on the first getWritableDatabase or
          // getReadableDatabase call, not here.
          super(context, DATABASE_NAME, null, DATABASE_VERSION);
     }
     
     // Creating Tables
     @Override
     public void onCreate(SQLiteDatabase db) 
     {
          // In SQLite an INTEGER PRIMARY KEY column aliases the rowid, so inserting a second row
          // with the same service ID conflicts instead of adding a row.
          String CREATE_SOFT_METER_TABLE = "CREATE TABLE " + TABLE_NAME + "("
                  + SERVICE_ID+ " INTEGER PRIMARY KEY," + K + " INTEGER,"
                  + TRIP_TOTAL_TIME + " REAL," + TRIP_TOTAL_DISTANCE+ " REAL,"
                  + ACCUMULATE_DELTA_TIME+" REAL,"+ACCUMULATE_DELTA_DISTANCE+" REAL,"
                  +SOFT_METER_VALUE+" REAL)";
          
          db.execSQL(CREATE_SOFT_METER_TABLE);
     }
     // Upgrading database
     @Override
     public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
     {
          // Drop older table if existed
          db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
          
          // Create tables again
          onCreate(db);
     }
     /**All Create,Retrieve,Update,Delete operations perform over database*/
     // Adding new soft meter row
     public void addSoftMeterData(int serviceID,int k, double tripTotalTime, double tripTotalDistance, double accumalatedTime,
    		 				double accumulatedDistance, double softMeterValue)
     {
    	SQLiteDatabase db = this.getWritableDatabase();
    	ContentValues values = new ContentValues();
        
	    // A plain insert: if the service ID already has a row, db.insert returns -1 and the stored
	    // values stay unchanged, so existing rows are changed through updateSoftmeterData.
	    values.put(SERVICE_ID, serviceID);
	    values.put(K, k);
	    values.put(TRIP_TOTAL_TIME, tripTotalTime); 
	    values.put(TRIP_TOTAL_DISTANCE, tripTotalDistance); 
	    values.put(ACCUMULATE_DELTA_TIME, accumalatedTime); 
	    values.put(ACCUMULATE_DELTA_DISTANCE, accumulatedDistance); 
	    values.put(SOFT_METER_VALUE, softMeterValue);
        
        // Inserting Row
        db.insert(TABLE_NAME, null, values);
        // Closing here means the next call reopens the database through the helper.
        db.close(); // Closing database connection
     }
     
     
     /**Retrieve all data as per serviceID*/
	 public Map<String, Double> getSoftMeterData(int serviceID)
	 {
		 Map<String,Double> data = new HashMap<String, Double>();
		 try
		 {
			SQLiteDatabase db = this.getReadableDatabase();
			
			// The projection order fixes the cursor indexes read below, from 0 for SERVICE_ID to 6
			// for SOFT_METER_VALUE.
			Cursor cursor = db.query(TABLE_NAME, new String[] { SERVICE_ID, K, TRIP_TOTAL_TIME
					,TRIP_TOTAL_DISTANCE, ACCUMULATE_DELTA_TIME, ACCUMULATE_DELTA_DISTANCE,
					SOFT_METER_VALUE}, SERVICE_ID + "=?",
			new String[] {String.valueOf(serviceID)}, null, null, null, null);
			
			// An unknown service ID gives zero rows, so the returned map is empty rather than null
			// and get on it returns null.
			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				
				// Every column, including the integer SERVICE_ID and K, is read with getDouble, so
				// K stored as 3 comes back as 3.0.
				data.put(SERVICE_ID, cursor.getDouble(0));
				data.put(K, cursor.getDouble(1));
				data.put(TRIP_TOTAL_TIME, cursor.getDouble(2));
				data.put(TRIP_TOTAL_DISTANCE, cursor.getDouble(3));
				data.put(ACCUMULATE_DELTA_TIME, cursor.getDouble(4));
				data.put(ACCUMULATE_DELTA_DISTANCE, cursor.getDouble(5));
				data.put(SOFT_METER_VALUE, cursor.getDouble(6));
			}
			// The cursor is closed whether or not a row was found.
			if (cursor != null)
				cursor.close();
		 }
		 catch(Exception e)
		 {
			 // Exceptions are printed and swallowed, and the map returned holds only the entries
			 // put before the failure, possibly none.
			 e.printStackTrace();
		 }
		 return data;
	 }
	 
	 /**Update Data in database with serviceID*/
	 public int updateSoftmeterData(Softmeter softmeter,int serviceID)
	 {
		 // Exceptions from opening or updating are not caught here, so they reach the caller.
		 SQLiteDatabase db = this.getWritableDatabase();
		 ContentValues values = new ContentValues();
		 
		 // SERVICE_ID is not written; it only selects the row in the where clause, while fare goes
		 // into SOFT_METER_VALUE.
		 values.put(K, softmeter.K);
		 values.put(TRIP_TOTAL_TIME, softmeter.tripTotalTime);
		 values.put(TRIP_TOTAL_DISTANCE, softmeter.tripTotalDistance);
		 values.put(ACCUMULATE_DELTA_TIME, softmeter.acccumDeltaT);
		 values.put(ACCUMULATE_DELTA_DISTANCE,softmeter.accumDeltaD);
		 // The returned count is 0 when no row has this service ID, because update never inserts,
		 // and at most 1 since SERVICE_ID is the key.
		 values.put(SOFT_METER_VALUE, softmeter.fare);
		 			 
		 // updating row
		 return db.update(TABLE_NAME, values, SERVICE_ID + " = ?",
		 new String[] { String.valueOf(serviceID) });
	 }
	 /**Delete row where serviceID*/
	 public void deleteSoftmeterData(int serviceID) 
     {
    	 // Deleting an ID that has no row removes nothing and raises no error, and any failure is
    	 // only printed.
    	 try
    	 {
	        SQLiteDatabase db = this.getWritableDatabase();
	        db.delete(TABLE_NAME, SERVICE_ID + " = ?",new String[] { String.valueOf(serviceID) });
	        db.close();
    	 }
    	 catch(Exception e)
   	 	 {
   			e.printStackTrace();
   	 	 }
     }
}
