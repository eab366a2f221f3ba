/*
 * Stand-in for the wall pad's device service, which drives the curtain controllers on the home
 * bus; the device can't be had here. It keeps 15 curtain slots for each of the two curtain titles,
 * of which the first N are installed, and answers from that table.
 */
package com.braletor.wallpaddevservice;

import java.util.HashMap;
import java.util.Map;

public class DevCtrCMD
{
	private static final int CURTAIN_CNT = 15;
	private static final String[] TITLES = { "CURTAINLIVINGROOMCTRL", "CURTAINROOMCTRL" };
	
	private final int nInstalledCnt;
	// title -> the status byte of each slot
	private final Map<String, byte[]> mStatus = new HashMap<String, byte[]>();
	
	public DevCtrCMD(int in_nInstalledCnt)
	{
		nInstalledCnt = in_nInstalledCnt;
		for(String title : TITLES)
			mStatus.put(title, new byte[CURTAIN_CNT]);
	}
	
	/**
	 * SINKCTRL and NOSINKCTRL read the same table; nParam1 is the curtain index and, for
	 * setUnitCurtainStatus, nParam2 the new status.
	 */
	public String SendNReadCMD(String Title, String MainCMD, String SubCMD, int nParam1, int nParam2, int nParam3, int nParam4, int nParam5)
	{
		byte[] status = mStatus.get(Title);
		if(status == null || !(MainCMD.equals("SINKCTRL") || MainCMD.equals("NOSINKCTRL")))
			return "FAIL;-10";
		if(nParam1 < 0 || nParam1 >= CURTAIN_CNT)
			return "FAIL;-11";
		
		boolean bInstall = nParam1 < nInstalledCnt;
		if(SubCMD.equals("Refresh"))
		{
			if(!bInstall)
				return "SUCCESS;" + nParam1 + ";false";
			int groupID = (Title.equals(TITLES[0]) ? 1 : 2);
			return "SUCCESS;" + nParam1 + ";true;" + groupID + ";" + (nParam1 + 1) + ";" + status[nParam1] + ";0";
		}
		if(SubCMD.equals("setUnitCurtainStatus"))
		{
			if(!bInstall)
				return "FAIL;-12";
			status[nParam1] = (byte) nParam2;
			return "SUCCESS";
		}
		return "FAIL;-13";
	}
}
