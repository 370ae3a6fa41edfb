/*
 * Records an exception message in up to three places. It writes the message to the "Exception" log
 * file through a lazily started FileWriter_ITC. It shows the message as a snackbar when the static
 * coordinator layout is set, or as a toast otherwise. It posts the message to the server when
 * forced or when the handshake settings allow detailed logging. getAllFiles lists the files that
 * the log writer produces.
 */
package ralleren.driver.common;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.widget.Toast;

import ralleren.driver.utils.network.HttpVolleyRequests;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LocalExceptions 
{
	Context mcontext;
	FileWriter_ITC fileWriterItc;
	public static CoordinatorLayout _coordinatorLayout;
	
	/**
	 * Returns null rather than an empty array when the directory is missing or has no entries.
	 */
	public static File[] getAllFiles(Context context)
	{
		String logDirPath = "/minidriverlogs/";

		File root = new File(context.getCacheDir() + logDirPath);

		// Get Files list from Directory
		if (root.list() != null && root.list().length > 0) 
		{
			return root.listFiles();
		} 
		else 
		{
			return null;
		}
	}
	
	public void LogException(Context context,String exception_msg,boolean forceSendLogDetail)
	{
		try
		{
			mcontext = context;
			if (exception_msg!=null)
			{
				// Skip messages coming from the log writer itself
				if(!exception_msg.contains("WriteinLogFile"))
				{
					// A null context skips file logging and the toast, but not the snackbar.
					if (context != null) 
					{
						WriteinLogFile(context,"Exception", exception_msg);
					}
				}			
							
				if(_coordinatorLayout == null)
				{
					if (context != null) 
					{
						StaticFunctions.showToast(context,exception_msg, Toast.LENGTH_LONG);
					}
				}
				else
				{
					StaticFunctions.createSnackBar(_coordinatorLayout, exception_msg, "DISMISS", Snackbar.LENGTH_INDEFINITE, true);
				}
				
				if(StaticDeclarations.handShakeResponse!=null)
				{	
					if(StaticDeclarations.handShakeResponse.getSDGeneralSettings()!=null)
					{
						// Posting also needs a handshake response with general settings and a
						// global callback; forceSendLogDetail bypasses only the settings flag.
						if(forceSendLogDetail==true || StaticDeclarations.handShakeResponse.getSDGeneralSettings().isAllowDetailedLogInFileAndSQL()==true)//Post detailed log to server
						{
							if(StaticDeclarations.globalCallBack!=null)
							{
								HttpVolleyRequests mhttpRequest=new HttpVolleyRequests(context,StaticDeclarations.globalCallBack,null);
								Map<String, String> data = new HashMap<String, String>();
								data.put("MsgTag", StaticFunctions.getDateTime());
								data.put("DeviceNum", StaticFunctions.getDeviceID(context));
				                data.put("ExceptionDetail", exception_msg);
				                mhttpRequest.postHttp(StaticClasses.APIs.POST_LOG_EXCEPTION_FROM_DEVICE,data,false,AppConstants.RETRY_COUNT);
							}
						}
					}
				}	
			}
		}
		catch(Exception e)
		{
			// Any failure while logging is only reported to logcat, never rethrown to the caller.
			Log.w("LogException",e.toString());
			e.printStackTrace();
		}

	}
	
	public void WriteinLogFile(Context context,String msgType,String pMessage) 
	{	
		// A new writer thread is started when none exists or the previous one has finished, for
		// example after stopThreads ended its loop.
		if (fileWriterItc == null || fileWriterItc.getState() == Thread.State.TERMINATED) 
		{
			fileWriterItc = new FileWriter_ITC(context);
			fileWriterItc.start();
		}
		fileWriterItc.WriteinLogFile(msgType, pMessage); 		
	}

}
