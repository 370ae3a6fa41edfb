package ralleren.driver.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one row of pickup data per service ID, keyed by SERVICE_ID as the primary key.
 */
public class DatabaseHandler extends SQLiteOpenHelper 
{
     // All Static variables
     // Database Version
     private static final int DATABASE_VERSION = 1;
     // Database Name
     private static final String DATABASE_NAME = "contactsManager";
     // Pickup data table name
     private static final String PU = "PU_DATA";
     // Pickup data table column names
     public static final String SERVICE_ID = "SERVICE_ID";
	 public static final String PU_ODO_METER = "PU_ODO_METER";
	 public static final String PU_LAT = "PU_LAT";
	 public static final String PU_LONG = "PU_LONG";
	 public static final String STARTING_FARE_ON_DEVICE= "STARTINGFARE";
     
     public DatabaseHandler(Context context)
     {
          // Passing a null factory uses the default cursor factory.
          super(context, DATABASE_NAME, null, DATABASE_VERSION);
     }
     // Creating Tables
     @Override
     public void onCreate(SQLiteDatabase db) 
     {
          // SERVICE_ID is INTEGER PRIMARY KEY, so a second insert with the same ID fails rather
          // than adding a row.
          String CREATE_PU_TABLE = "CREATE TABLE " + PU + "("
                  + SERVICE_ID+ " INTEGER PRIMARY KEY," + PU_ODO_METER + " REAL,"
                  + PU_LAT + " REAL," + PU_LONG+ " REAL,"+STARTING_FARE_ON_DEVICE+" REAL)";
          db.execSQL(CREATE_PU_TABLE);
     }
     
     // Upgrading database
     @Override
     public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
     {
          // Drop older table if existed
          db.execSQL("DROP TABLE IF EXISTS " + PU);
          // Create tables again
          onCreate(db);
     }
     
     /**
      * Create, Read and Delete operations
      */
     
     // Adding new pickup data row
     public void addPUData(int serviceID,Double pu_odo_meter, Double pu_lat,Double pu_long,Double startingFareOnDevice)
     {
    	// insert() returns -1 on failure, such as a duplicate service ID, and that result is
    	// ignored here, so a failed insert is silent.
    	SQLiteDatabase db = this.getWritableDatabase();
    	ContentValues values = new ContentValues();
            
        values.put(SERVICE_ID, serviceID);
        // A null Double is stored as SQL NULL, which getPUData later reads back as 0.0.
        values.put(PU_ODO_METER, pu_odo_meter); // pickup ODOMeter
        values.put(PU_LAT, pu_lat); // PickUp Lat
        values.put(PU_LONG, pu_long); // PickUp Long
        values.put(STARTING_FARE_ON_DEVICE,startingFareOnDevice); // starting fare on device
       
        // Inserting Row
        db.insert(PU, null, values);
        db.close(); // Closing database connection
     }
     
     /**Retrieve PU value as per serviceID*/
	 public Map<String, Double> getPUData(int serviceID)
	 {
		 // On error or when nothing is found, callers get an empty or partly filled map, never
		 // null.
		 Map<String,Double> data = new HashMap<String, Double>();
		 try
		 {
			SQLiteDatabase db = this.getReadableDatabase();
			
			Cursor cursor = db.query(PU, new String[] { PU_ODO_METER, 
			PU_LAT, PU_LONG, STARTING_FARE_ON_DEVICE}, SERVICE_ID + "=?",
	        new String[] {String.valueOf(serviceID)}, null, null, null, null);
			
			if (cursor != null)
			{
				// With no matching row, moveToFirst() returns false and the map stays empty.
				if (cursor.moveToFirst()) {
					// Indexes follow the column order in the query projection: odometer, lat,
					// long, starting fare.
					data.put(PU_ODO_METER, cursor.getDouble(0));
					data.put(PU_LAT, cursor.getDouble(1));
					data.put(PU_LONG, cursor.getDouble(2));
					data.put(STARTING_FARE_ON_DEVICE, cursor.getDouble(3));
				}
				cursor.close();
			}
			
		 }
		 catch(Exception e)
		 {
			 e.printStackTrace();
		 }
		 return data;
	 }
    
     // Deleting single pickup data row
     public void deletePUData(int serviceID) 
     {
    	 try
    	 {
	        SQLiteDatabase db = this.getWritableDatabase();
	        // Deleting a service ID that has no row is a no-op.
	        db.delete(PU, SERVICE_ID + " = ?",new String[] { String.valueOf(serviceID) });
	        db.close();
    	 }
    	 catch(Exception e)
   	 	 {
   			e.printStackTrace();
   	 	 }
     }
}
