/*
 * Adapts a list of neighbouring cells to rows showing network type, cell identifier, area code and
 * signal strength. getView reuses recycled rows through a ViewHolder kept in the row's tag, then
 * formats the fields by radio type. GPRS and EDGE cells show the masked CID, the LAC and a dBm
 * value from RSSI. UMTS and HSPA cells show the PSC and a dBm value, and any other type shows
 * Unknown. UpdateItems swaps in a new list and notifies the views to redraw.
 */
package com.demo.android.Advantel;

import android.content.Context;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.demo.android.Advantel.Core.Utils;

import java.util.List;

public class NeighboursListAdapter extends BaseAdapter implements Filterable
{
	private LayoutInflater mInflater;
	private List<NeighboringCellInfo> mNeighboursList = null;
	private Context context;
	
	/**
	 * Caches the four text views of a row so that recycled rows skip findViewById.
	 */
	static class ViewHolder
	{
        TextView textType;
        TextView textCID;
        TextView textLAC;
        TextView textSS;
    }
	
	public NeighboursListAdapter(Context context, List<NeighboringCellInfo> neighboursList)
	{
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.mNeighboursList = neighboursList;
    }
	
    @Override
    public int getCount() 
    {
    		// The count comes straight from the list the caller passed in; the adapter keeps that
    		// reference, not a copy.
    		return this.mNeighboursList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return this.mNeighboursList.get(position);
    }

    @Override
    public long getItemId(int position) 
    {
        return 0;
    }


    @Override
    public Filter getFilter() 
    {
        return null;
    }
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	String strNetType = "";
    	String strCID = "";
    	String strLAC = "";
    	String strSS = "Unknown";
    	
    	ViewHolder holder;
        if (convertView == null) 
        {
        	convertView = mInflater.inflate(R.layout.neighbourspageitem, null);
        	holder = new ViewHolder();
        	
        	holder.textType = (TextView) convertView.findViewById(R.id.textType);
        	holder.textCID = (TextView) convertView.findViewById(R.id.textCID);
        	holder.textLAC = (TextView) convertView.findViewById(R.id.textLAC);
        	holder.textSS = (TextView) convertView.findViewById(R.id.textSS);
            
            convertView.setTag(holder);            
        }  else {
            // A recycled row already carries the holder set in the branch above.
            holder = (ViewHolder) convertView.getTag();
        }
        
        NeighboringCellInfo neighbour = this.mNeighboursList.get(position);
        
        int nType = neighbour.getNetworkType();
        strNetType = Utils.Decode(nType, Utils.DecoderType.NetworkType);
        if ((nType == TelephonyManager.NETWORK_TYPE_GPRS) || (nType == TelephonyManager.NETWORK_TYPE_EDGE))
        {
        	// 2G
        	int nCID = neighbour.getCid();
        	int nLAC = neighbour.getLac();
        	int nRSSI = neighbour.getRssi();
        	
        	// Keeps only the low 16 bits of the CID, so 0x0001ABCD shows as 43981.
        	if (nCID != NeighboringCellInfo.UNKNOWN_CID)
        		strCID = String.valueOf(nCID & 0xFFFF);
        	else
        		strCID = "Unknown";
        	
        	if (nLAC != NeighboringCellInfo.UNKNOWN_CID)
        		strLAC = String.valueOf(nLAC);
        	else
        		strLAC = "";
        	
        	// GSM RSSI is in ASU 0..31 and is converted as 2 × ASU - 113, so 20 gives -73 dBm;
        	// values outside the range show Unknown.
        	if ((nRSSI < 0) || (nRSSI > 31))
        	{
        		strSS = "Unknown";
        	} else {
        		strSS = String.valueOf((nRSSI * 2) - 113);
        	}
        } else if ((nType == TelephonyManager.NETWORK_TYPE_UMTS) || (nType == TelephonyManager.NETWORK_TYPE_HSDPA) || (nType == TelephonyManager.NETWORK_TYPE_HSUPA) || (nType == TelephonyManager.NETWORK_TYPE_HSPA))
        {
        	// 3G        	
        	int nPSC = neighbour.getPsc();
        	int nRSSI = neighbour.getRssi();
        	// Valid readings are -5..91 and map to dBm by subtracting 115, so 40 gives -75 dBm.
        	if ((nRSSI < -5) || (nRSSI > 91))
        	{
        		strSS = "Unknown";
        	} else {
        		strSS = String.valueOf(nRSSI - 115);
        	}
        	// For 3G rows the CID column shows the PSC and the LAC column stays empty.
        	strCID = String.valueOf(nPSC);        	
        } else {
        	strCID = "Unknown";
        	strLAC = "";
        	strSS = "Unknown";
        }
        
        holder.textType.setText(strNetType);
        holder.textCID.setText(strCID);
        holder.textLAC.setText(strLAC);
        holder.textSS.setText(strSS);
		
    	return convertView;
    }
    
    /**
     * Replaces the list reference and tells attached views to redraw from it.
     */
    public void UpdateItems(List<NeighboringCellInfo> neighboursList)
	{
		this.mNeighboursList = neighboursList;
		this.notifyDataSetChanged();
	}
}
