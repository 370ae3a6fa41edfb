/*
 * Queues tagged log messages and writes each to a per-tag text file in the app cache directory on
 * a background thread. Callers enqueue through WriteinLogFile, which stores "tag^message" in a
 * static list and wakes the worker. run drains that list under its lock, writing every entry, and
 * waits while it is empty, looping until MiniAVLService.stopThreads is set.
 */
package ralleren.driver.common;

import android.content.Context;
import android.util.Log;

import ralleren.driver.services.MiniAVLService;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;

public class FileWriter_ITC extends Thread 
{
	/**
	 * Shared by every instance, and also the lock and wait/notify monitor for producers and the
	 * writer loop.
	 */
	private static ArrayList<String> msgs_to_log = new ArrayList<String>();
    private Context context;

    
    
    public FileWriter_ITC(Context context) 
	{
		this.context = context;
	}
	
	@Override
	public void run() 
	{
	   while(!MiniAVLService.stopThreads)
	   {
		   synchronized (msgs_to_log) 
			{
				if(!msgs_to_log.isEmpty()) 
				{
					try 
					{
						Iterator<String> it = msgs_to_log.iterator();

							while (it.hasNext()) 
							{							
								// The limit of 2 splits only at the first caret, so a message
								// containing "^" stays whole.
								String[] mvalues= it.next().split("\\^", 2);//Format to String=msgTag^message
								writeLogFile(mvalues[0], mvalues[1]);
							}
							// Cleared only after all entries are written, while the lock is still
							// held, so no entry added in between is lost.
							msgs_to_log.clear();
					} 
					catch (final Exception e) 
					{  							
						e.printStackTrace();
					}
				} 
				else 
				{
					try 
					{
						msgs_to_log.notifyAll();
						// Releases the lock until WriteinLogFile notifies; the stop flag is
						// rechecked only after waking.
						msgs_to_log.wait();
					} 
					catch (final InterruptedException e) 
					{
						Log.w("FileWriter", "wait on msgs_to_log interrupted");
					}
				}
				super.run();
			}
	   }
	}
	
	/* queues the specified text string for the log file */	
	public void WriteinLogFile(String msgType,String pMessage) 
	{
		synchronized (msgs_to_log) 
		{
			msgs_to_log.add(msgType + "^" + pMessage);
			msgs_to_log.notifyAll();
		}
	}
	
	private void writeLogFile(String msgType,String pMessage) 
	{
		String logDirPath = "/minidriverlogs/";

		File file = null;
		File root = new File(context.getCacheDir() + logDirPath);

		if (!root.exists() || !root.isDirectory()) 
		{
			root.mkdir(); // Creates a new folder
		}

		// Each tag gets its own file; for example, tag "Exception" writes to Exception_Logs.txt.
		String fName = msgType + "_Logs.txt";

		file = new File(context.getCacheDir() + logDirPath, fName);

		try 
		{
			FileWriter writer = null;

			if (file.exists()) 
			{
				// Files under 1,000,000 bytes are appended to; larger ones are rewritten, keeping
				// their newest 700000 chars.
				if (file.length() < 1000000) 
				{
					writer = new FileWriter(file, true);
				} 
				else 
				{
					// Keep only the last 700000 chars, read in blocks of up to a million
					char[] chars1mb = new char[1000000]; // this will consume
															// 2MB of memory
					StringBuilder chars = new StringBuilder();
					FileReader fileReader = new FileReader(file);
					for (int count; (count = fileReader.read(chars1mb, 0, 1000000)) > 0; )
						chars.append(chars1mb, 0, count);
					fileReader.close();
					writer = new FileWriter(file, false);
					// Example: 1,200,000 chars read gives offset 500,000 and length 700,000,
					// keeping the newest tail; shorter content is kept whole.
					writer.write(chars.toString(), Math.max(0, chars.length() - 700000), Math.min(700000, chars.length()));
				}
			} 
			else 
			{
				writer = new FileWriter(file, false);
			}

			writer.write("\n\n" + pMessage);
			writer.flush();
			writer.close();
		} 
		catch (final Exception e) 
		{
			e.printStackTrace();
		}
	}
}
