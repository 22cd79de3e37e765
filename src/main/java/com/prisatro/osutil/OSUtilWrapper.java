/*
 * Wraps Android's per-thread priority calls so that an IllegalArgumentException is logged with the
 * calling thread's id and name instead of being thrown.
 */
package com.prisatro.osutil;

import android.os.Process;

import com.prisatro.util.Log;

public class OSUtilWrapper{
	final static String TAG = "OSUtilWrapper";
	
	public static boolean setPriority(int tid, int prio) {
		boolean retVal = false;
		try {
			Process.setThreadPriority(tid, prio);
			retVal = true;
		
		} catch(IllegalArgumentException e) {
			Log.e(TAG, "Failed setting priority for thread tid=" + tid + " prio=" + prio + " called from thread id " + Thread.currentThread().getId() + " thread name " + Thread.currentThread().getName());
		}
		
		return retVal;
	}
	
	public static int getPriority(int tid) {
		// Integer.MAX_VALUE is returned when the lookup fails, and it also appears as the prio in
		// that failure's log line.
		int priority = Integer.MAX_VALUE;
		
		try {
			priority = Process.getThreadPriority(tid);
		} catch(IllegalArgumentException e) {
			Log.e(TAG, "Failed getting priority for thread tid=" + tid + " prio=" + priority + " called from thread id " + Thread.currentThread().getId() + " thread name " + Thread.currentThread().getName());
		}
		
		return priority;
	}

}
