package com.braletor.wallpadapi;

import com.braletor.wallpaddevservice.DevCtrCMD;
import com.util.LogUtil;

public abstract class WallPadDevAPI
{
	private final String TAG = "WallPadDevAPI";
	
	protected DevCtrCMD DevctrCMD;
	protected String TitleStr;
	
	/**
	 * Hands TitleStr, the two commands and the five arguments to the device service and returns
	 * its reply text.
	 */
	protected String SendNReadCMD_str(String MainCMD, String SubCMD, int nParam1, int nParam2, int nParam3, int nParam4, int nParam5)
	{
		return DevctrCMD.SendNReadCMD(TitleStr, MainCMD, SubCMD, nParam1, nParam2, nParam3, nParam4, nParam5);
	}
	
	/**
	 * The same call; "SUCCESS..." gives 0, "FAIL;code" gives the code and anything else -1.
	 */
	protected int SendNReadCMD_int(String MainCMD, String SubCMD, int nParam1, int nParam2, int nParam3, int nParam4, int nParam5)
	{
		String ret = SendNReadCMD_str(MainCMD, SubCMD, nParam1, nParam2, nParam3, nParam4, nParam5);
		try{
			// Only the first field decides, so "SUCCESS;3;true" also gives 0. A null reply, "FAIL"
			// with no code or a non-numeric code ends in the catch and gives -1, the same value as
			// "FAIL;-1".
			String[] strRet = ret.split(";");
			if(strRet[0].equals("SUCCESS"))
				return 0;
			if(strRet[0].equals("FAIL"))
				return Integer.parseInt(strRet[1]);
		}
		catch(RuntimeException re)
		{
			LogUtil.errorLogInfo("", TAG, re);
		}
		return -1;
	}
}
