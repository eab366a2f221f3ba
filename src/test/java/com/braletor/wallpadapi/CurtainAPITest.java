/*
 * Checks CurtainAPI against a device service with the first 3 of 15 curtains installed: a full
 * Refresh fills every slot, out-of-range indexes are refused, a status set needs a prior Refresh
 * and passes back the service's failure code, and the room flag selects a separate title with its
 * own status table.
 */
package com.braletor.wallpadapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braletor.commons.DataClasses;
import com.braletor.wallpaddevservice.DevCtrCMD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurtainAPITest
{
	// the first 3 of the 15 curtains are installed
	private final CurtainAPI api = new CurtainAPI(new DevCtrCMD(3));
	
	@Test
	public void refreshAllFillsEverySlotAndRejectsOutOfRange()
	{
		assertEquals(0, api.Refresh(true, (byte) -1, true));
		assertEquals(15, api.data.Device.length);
		DataClasses.CurtainCtrl second = api.data.Device[1];
		assertTrue(second.info.bInstall);
		assertEquals(1, second.curtain.getCurtainGroupID());
		// The id is the index plus one, so slot 1 gives 2.
		assertEquals(2, second.curtain.getCurtainID());
		assertFalse(api.data.Device[3].info.bInstall);
		assertFalse(api.data.Device[14].info.bInstall);
		
		// The service would answer -11 for these, so -300 shows the API refuses 15 and -2 itself.
		assertEquals(-300, api.Refresh(true, (byte) 15, true));
		assertEquals(-300, api.Refresh(true, (byte) -2, false));
	}
	
	@Test
	public void setStatusNeedsRefreshAndReturnsTheDeviceCode()
	{
		// No Refresh has run yet, so the set is refused with -2.
		assertEquals(-2, api.setUnitCurtainStatus(true, (byte) 0, (byte) 1));
		
		assertEquals(0, api.Refresh(true, (byte) 0, false));
		assertEquals(0, api.setUnitCurtainStatus(true, (byte) 2, (byte) 5));
		assertEquals(0, api.Refresh(true, (byte) 2, true));
		assertEquals(5, api.data.Device[2].curtain.getCurtainStatus());
		
		// Slot 7 isn't installed; the service's FAIL;-12 comes back as -12.
		assertEquals(-12, api.setUnitCurtainStatus(true, (byte) 7, (byte) 1));
	}
	
	@Test
	public void roomFlagPicksTheOtherTitle()
	{
		api.Refresh(true, (byte) -1, true);
		assertEquals(0, api.setUnitCurtainStatus(true, (byte) 1, (byte) 4));
		
		assertEquals(0, api.Refresh(false, (byte) 1, true));
		// The false flag picks the other title: group 2, and its own status, still 0, though 4 was
		// set for slot 1 under the first title.
		assertEquals(2, api.data.Device[1].curtain.getCurtainGroupID());
		assertEquals(0, api.data.Device[1].curtain.getCurtainStatus());
	}
}
