/*
 * Dumps the current logcat buffer into a timestamped text file on external storage, under
 * Android/data/<package>/logs. writeLogToFile chains getLogDirectory, getLogAsString and
 * writeStringToFile. Each step catches its own errors and logs a warning, so a failure leaves no
 * file instead of throwing to the caller. The package name comes from Manager's main activity,
 * which must be set first.
 */
package com.dalretec.msso.smc;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class LogCapture {

	protected static String TAG = "SMC Log";	

	protected static String logDirectory = "Android/data";
	protected static String logSubdirectory = "logs";
	protected static String logfilePrefix = "logfile_";
		

	protected LogCapture() {		
	}

	protected static LogCapture instance = new LogCapture();
	
	public static LogCapture getInstance() {
		return instance;
	}
	
	public void writeLogToFile() {
		try {
			File logPath = getLogDirectory();			
			String logString = getLogAsString();				
			// The name uses epoch milliseconds, for example logfile_12345.txt; two captures in the
			// same millisecond share a name, and the later one overwrites the earlier.
			File logFile = new File(logPath, logfilePrefix+System.currentTimeMillis()+".txt");			
						
			// If capture failed, logString is null; writeStringToFile then writes nothing and
			// returns false.
			writeStringToFile(logString, logFile);
			
		} catch(Exception x) {
			Log.w(TAG, "Error writing log to phone memory: " + x);
		}
	}
	
	public String getLogAsString() {
		
		String response = null;
		
		try {
			// "-d" makes logcat dump its buffer and exit, so the read loop below reaches end of
			// stream instead of blocking.
			Process process = Runtime.getRuntime().exec("logcat -d");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	
			StringBuilder log=new StringBuilder();
			String line = "";
			while ((line = bufferedReader.readLine()) != null) {
				log.append(line);
				log.append("\n");
			}
			bufferedReader.close();
			process.destroy();
			Log.w(TAG, "Read log to string");
			
			response = new String(log.toString());
			
		} catch(Throwable t) {
			Log.w(TAG, "Exception getting log cat, ", t);
		}
		
		
		// Null when any step threw; every line is newline-terminated otherwise.
		return response;
	}
		
	/**
	 * Returns true only after the write, flush and close succeed; an existing file is truncated,
	 * and text is encoded with the platform default charset.
	 */
	public boolean writeStringToFile(String stringToWrite, File fileToCreate) {
		
		boolean written = false;
		try {
			
			if(stringToWrite != null && fileToCreate != null) {
		        FileOutputStream fOut = new FileOutputStream(fileToCreate);
		        OutputStreamWriter osw = new OutputStreamWriter(fOut); 

		        // Write the string to the file
		        osw.write(stringToWrite);
		        osw.flush();
		        osw.close();
			
		        written = true;
		        Log.i(TAG,"Wrote log to "+fileToCreate);
		        
			} else {
				Log.w(TAG,"Cannot write log, string " + stringToWrite + " and file " + fileToCreate);
			}
			
		} catch(Throwable t) {
			Log.w(TAG, "Exception writing string to "+fileToCreate+", ", t);
		}
		
		return written;
	}
	
	public File getLogDirectory() {
		File logPath = null;
		try {
			logPath = new File(Environment.getExternalStorageDirectory(), logDirectory);
			logPath.mkdirs();
			// With no main activity this throws a NullPointerException, which is caught, and the
			// method returns the Android/data level built so far.
			logPath = new File(logPath, Manager.getInstance().getMainActivity().getPackageName());
			logPath.mkdirs();
			logPath = new File(logPath, logSubdirectory);
			logPath.mkdirs();
		} catch(Exception x) {
			Log.w(TAG, "Unable to create logpath "+logPath+": "+x);
		}
		
		return logPath;
	}
}
