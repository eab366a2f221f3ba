/*
 * Plain data holders for curtain devices: each CurtainCtrl pairs an install flag with a Curtain's
 * group, id, status and error bytes, and the tests read these from the Device array of a
 * CurtainAPI after a Refresh.
 */
package com.braletor.commons;

public class DataClasses
{
	public static class DevInfo
	{
		/**
		 * Starts false, so a slot reads as not installed until something sets it.
		 */
		public boolean bInstall = false;
	}
	
	public static class Curtain
	{
		private byte hCurtainGroupID;
		private byte hCurtainID;
		private byte hCurtainStatus;
		private byte hErrorStatus;
		
		public byte getCurtainGroupID() { return hCurtainGroupID; }
		public void setCurtainGroupID(byte in_hGroupID) { hCurtainGroupID = in_hGroupID; }
		
		public byte getCurtainID() { return hCurtainID; }
		public void setCurtainID(byte in_hID) { hCurtainID = in_hID; }
		
		public byte getCurtainStatus() { return hCurtainStatus; }
		public void setCurtainStatus(byte in_hStatus) { hCurtainStatus = in_hStatus; }
		
		public byte getErrorStatus() { return hErrorStatus; }
		public void setErrorStatus(byte in_hError) { hErrorStatus = in_hError; }
	}
	
	public static class CurtainCtrl
	{
		public DevInfo info;
		public Curtain curtain;
		
		/**
		 * Both parts are created here, so info and curtain are non-null right after construction.
		 */
		public CurtainCtrl()
		{
			info = new DevInfo();
			curtain = new Curtain();
		}
	}
}
