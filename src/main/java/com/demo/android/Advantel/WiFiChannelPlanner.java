package com.demo.android.Advantel;

import android.net.wifi.ScanResult;

import com.demo.android.Advantel.Core.Utils;

import java.util.List;

public class WiFiChannelPlanner
{
	/**
	 * Indexed by channel number 1–14; slot 0 is never used.
	 */
	private double [] arrayChannelPower = new double[15];
	private double [] arrayChannelInterferance = new double[15];
	private boolean bCrtChannelActive = false;
	
	WiFiChannelPlanner(List<ScanResult> scanResults, String strCrtSSID)
	{
		if (scanResults != null)
		{
			for (ScanResult sc:scanResults)
			{
				int nChannel = Utils.FrequencyToChannel(sc.frequency);
				// Only channels 1–14 count. The value below is 10^(level/10 - 3); for example, -60
				// gives 1e-9. Only ratios between channels are used, so the scale cancels.
				if ((nChannel > 0) && (nChannel <= 14))
				{
					// Channel RSSI (for an 802.11b channel) corresponds to an In-band interference over the 802.11b signal
	    			// Total Power in mW and not dBm since dBm is a logarithmic unit and we want to add up the samples
					double dMilliWatts = Math.pow(10, (((float)sc.level)/10) - 3);
					// Entries from the current SSID add no power; they only mark that network as
					// active.
					if (sc.SSID.equals(strCrtSSID))
					{
						bCrtChannelActive = true;
					} else {
						arrayChannelPower[nChannel] = arrayChannelPower[nChannel] + dMilliWatts;
					}
				}
			}
			CalculateInterferance();
		}
	}
	
	private void CalculateInterferance()
	{
		// Each channel's power contributes to channel p, weighted down by the channel distance
		for (int p=1; p<15; p++)
			{
			double dPowerSum = 0;
			for (int i=1; i<15; i++)
				{
				// The weight is 1 / (distance + 1): the same channel counts fully, a neighbour
				// counts half, and five channels away counts 1/6.
				dPowerSum += arrayChannelPower[i]/(Math.abs(p-i) + 1);
				}
			arrayChannelInterferance[p] = dPowerSum;
			}
	}
	
	/**
	 * Finds the lowest interference among channels 1–13 and returns every channel equal to it.
	 * Unfilled slots stay 0, which ends the list. With no scan results, all 13 channels tie.
	 */
	public int [] bestChannels()
	{
		int [] aBestChannels = new int[14];
		int nBestChannel = 1;
		for (int i=2; i<15; i++)
			if (((arrayChannelInterferance[nBestChannel]) > (arrayChannelInterferance[i])) && (i != 14))
			{
				nBestChannel = i;
			}
		
		int nIndexBestChannels = 0;
		for (int i=1; i<14; i++)
		{
			if (arrayChannelInterferance[nBestChannel] == (arrayChannelInterferance[i]))			
			{
				aBestChannels[nIndexBestChannels++] = i;
			}
		}
		
		return aBestChannels;		
	}
	
	public boolean IsCrtChannelActive()
	{
		return this.bCrtChannelActive;
	}
	
}
