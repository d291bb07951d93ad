/*
 * Keeps a static debug log that does nothing until createFileLog opens Log.txt at the external
 * storage root; after that each addLog entry goes into an in-memory buffer and is written and
 * flushed to the file. All state is static, so every caller shares one file and buffer.
 */
package com.cynevio.api;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class  LogFile
{
	private static final String TAG = "Prowess SDK 2.5.3LogFile";
	private static StringBuffer logBuffer = new StringBuffer();
	private static FileOutputStream logStream;
	private static boolean logEnabled = false;
	
	public static void addLog(String add)
	{
		if(logEnabled)
		{
			logBuffer.append("\n" +" Log :");
			logBuffer.append(add);
			try
			{
				String log = add + "\n";
				logStream.write(log.getBytes());
				logStream.flush();
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}
		
	public static void createFileLog()
	{
	    String path = Environment.getExternalStorageDirectory().toString();
		File log = new File(path, "Log.txt");
		try
		{
			// Opening without append empties any earlier Log.txt, and the entries kept from it.
			logStream = new FileOutputStream(log);
			resetLog();
			// Set only after the file opens, so a failed open leaves addLog doing nothing.
			logEnabled = true;
		}
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	private static String getLogContents()
	{
		return logBuffer.toString();
	}
	
	private static void resetLog()
	{
		logBuffer = new StringBuffer();
	}
	
}
