package com.util;

import android.util.Log;

public class LogUtil
{
	/**
	 * Logs the throwable with its stack trace at error level under the given tag.
	 */
	public static void errorLogInfo(String msg, String tag, Throwable e)
	{
		// The throwable's stack trace is logged even when msg is empty.
		Log.e(tag, msg, e);
	}
}
