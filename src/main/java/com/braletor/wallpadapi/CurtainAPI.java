/*
 * Keeps a table of up to 15 curtain states, filled from text replies, and sends per-curtain
 * commands. Refresh picks the command names and the TitleStr target (living room or other room),
 * sends one request per index through the inherited SendNReadCMD_str, and passes each reply to
 * ProcResult, which parses it and stores a CurtainCtrl at the index the reply names.
 * setUnitCurtainStatus accepts an index only after ProcResult has allocated that table, so a
 * successful Refresh must come first.
 */
package com.braletor.wallpadapi;

import android.util.Log;

import com.braletor.commons.DataClasses;
import com.braletor.wallpaddevservice.DevCtrCMD;
import com.util.LogUtil;

public class CurtainAPI extends WallPadDevAPI
{
	private final String TAG = "CurtainAPI";
	private final boolean DEBUG_LOG_ON = true;
	
	private void DebugLogOutput(String msg_txt)
	{
		if (DEBUG_LOG_ON)
		{
			Log.d(TAG, msg_txt);
		}
	}
	
	/**
	 * Device stays null until the first successful ProcResult call allocates all 15 slots.
	 */
	public static class Data
	{
		//Curtain
		public DataClasses.CurtainCtrl[] Device = null;
		
		public Data()
		{
			Device = null;
		}
	}
	
	public CurtainAPI(DevCtrCMD in_DevctrCMD)
	{
		DebugLogOutput("CurtainAPI create "+in_DevctrCMD);
		DevctrCMD = in_DevctrCMD;
		TitleStr = "CURTAINLIVINGROOMCTRL";
		
		data = new Data();
	}
	
	public Data data;

	int MAX_DEVICE_CNT = 8;	
	int MAX_CURTAIN_CNT = 15;
	
	/**
	 * Returns -300 for an index outside -1..14, 0 for a full refresh (-1), or ProcResult's code
	 * for a single index.
	 */
	public int Refresh(boolean in_bLivingRoom, byte in_hReqIndex, boolean in_bReal)
	{
		String ret = null;
		
		// -1 selects every curtain; any other negative value, or a value of 15 or more, is
		// rejected.
		if((in_hReqIndex != -1 && in_hReqIndex < 0) || in_hReqIndex >= MAX_CURTAIN_CNT)
		{
			Log.w(TAG, "[Refresh] Param - Index Out Of Range !!! (Index:"+String.format("0x%02X", in_hReqIndex)+")");
			return -300;
		}		
					
		String MainCMD = null;
		String SubCMD = "Refresh";
		// in_bReal picks the SINKCTRL main command; otherwise NOSINKCTRL is sent with the same
		// sub-command.
		if(in_bReal){
			MainCMD = "SINKCTRL";
		}else{
			MainCMD = "NOSINKCTRL";
		}
		
		if(in_bLivingRoom){
			TitleStr = "CURTAINLIVINGROOMCTRL";
		}else{
			TitleStr = "CURTAINROOMCTRL";
		}
		
		if(in_hReqIndex == -1)//All Device
			{
				// Requests go to indexes 0..14 in order and stop at the first negative result, yet
				// 0 is still returned, so a partial refresh looks like success.
				for(int i = 0; i < MAX_CURTAIN_CNT; i++)
					{							
						ret = SendNReadCMD_str(MainCMD, SubCMD, i, 0,0,0,0);					
						if(ProcResult(ret) < 0)
							break;
					}
					
				return 0;
			}
		
		ret = SendNReadCMD_str(MainCMD, SubCMD, in_hReqIndex, 0,0,0,0);
		return ProcResult(ret);
		
	}
	
	/**
	 * Expects "SUCCESS;index;installed;group;id;status;error" or "FAIL;code". For example,
	 * "FAIL;-5" returns -5, and "SUCCESS;3;true;1;2;0;0" stores group 1, id 2, status 0, error 0
	 * in slot 3 and returns 0. A null reply or a bad number is caught and gives -1.
	 */
	private int ProcResult(String in_strResult)
	{		
		DebugLogOutput("ProcResult : "+in_strResult);
		
		try{
			String[]strRet = in_strResult.split(";");
			
			if(strRet == null)
				return -101;
			
			if(strRet[0].equals("FAIL"))
				return Integer.parseInt(strRet[1]);
			else if(!strRet[0].equals("SUCCESS"))
				return -1;
			
			
			byte hRequestIndex;
			boolean bInstall;
			int nIndex = 1;						
			hRequestIndex = Byte.parseByte(strRet[nIndex++]);
			bInstall = Boolean.parseBoolean(strRet[nIndex++]);					
			
			DataClasses.CurtainCtrl Device = new DataClasses.CurtainCtrl();
			
			// For a device that is not installed, only the index and flag fields are read; the
			// rest of the CurtainCtrl keeps its defaults.
			if(bInstall)
				{	
					Device.info.bInstall = bInstall;					
					Device.curtain.setCurtainGroupID(Byte.parseByte(strRet[nIndex++]));
					Device.curtain.setCurtainID(Byte.parseByte(strRet[nIndex++]));
					Device.curtain.setCurtainStatus(Byte.parseByte(strRet[nIndex++]));
									
					Device.curtain.setErrorStatus(Byte.parseByte(strRet[nIndex++]));
				}
			else
				Device.info.bInstall = false;
						
			if(data.Device==null)
			{				
				data.Device = new DataClasses.CurtainCtrl[MAX_CURTAIN_CNT];
				for(int i = 0; i < data.Device.length; i++){
					data.Device[i] = new DataClasses.CurtainCtrl();
				}
			}			
			// The index comes from the reply and is not range checked here; a value past 14
			// throws, is caught, and returns -1.
			data.Device[hRequestIndex] = Device;
			return 0;
		}
		catch(RuntimeException re)
		{
			LogUtil.errorLogInfo("", TAG, re);
		}
		catch(Exception ex)
		{
			Log.e(TAG, "[Exception Error] ProcResult");
			LogUtil.errorLogInfo("", TAG, ex);
		}
		
		return -1;
	}
	
	public int setUnitCurtainStatus(boolean in_bLivingRoom, byte in_hReqIndex, byte in_hReqStatus)
	{
		// Fails with -2 while the table is still unallocated, as well as for indexes outside
		// 0..14.
		if(checkDeviceIndexRange(in_hReqIndex) == false)
			{
				Log.w(TAG, "[setUnitCurtainStatus] Param - Index  : Out Of Range (Index:"+in_hReqIndex+")");
				return -2;
			}
		
		if(in_bLivingRoom){
			TitleStr = "CURTAINLIVINGROOMCTRL";
		}else{
			TitleStr = "CURTAINROOMCTRL";
		}
		
		return SendNReadCMD_int("SINKCTRL", "setUnitCurtainStatus", in_hReqIndex, in_hReqStatus, 0,0,0);
	}
	
	private boolean checkDeviceIndexRange(byte in_hIndex) 
	{
		try{
			if(in_hIndex < 0 || in_hIndex >= MAX_CURTAIN_CNT)
				return false;

			// Before allocation, data.Device is null and this access throws; the catch below turns
			// that into false.
			if(data.Device[in_hIndex]==null)
			{
				return false;
			}
		}
		catch(RuntimeException re)
		{
			LogUtil.errorLogInfo("", TAG, re);
			return false;
		}
		catch(Exception ex)
		{
			Log.e(TAG, "[Exception Error] checkDeviceIndexRange");
			LogUtil.errorLogInfo("", TAG, ex);
			return false;
		}
		
		return true;
	}	
}
