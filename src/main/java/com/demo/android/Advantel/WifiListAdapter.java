/*
 * Feeds a list view with one row per Wi-Fi scan result, showing its SSID, channel and signal
 * level. The caller's list is kept by reference and read directly by getCount and getView, so it
 * must not be null. Rows are recycled through the ViewHolder stored in each view's tag.
 */
package com.demo.android.Advantel;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.demo.android.Advantel.Core.Utils;

import java.util.List;

public class WifiListAdapter extends BaseAdapter implements Filterable{
	private List<ScanResult> mScanResults = null;
	static class ViewHolder {
		TextView textSSID;
		TextView textChannel;
		TextView textLevel;
	}
	
	private LayoutInflater mInflater;
	private Context context;
	
	public WifiListAdapter(Context context,List<ScanResult> list) {
		this.mInflater = LayoutInflater.from(context);
		this.context=context;
		mScanResults=list;
	}

	@Override
	public int getCount() {
		return mScanResults.size();
	}

	@Override
	public Object getItem(int position) {
		return mScanResults.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its three text views are looked up once. A recycled row reuses
		// the holder kept in its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.wifipageitem, null);
			holder = new ViewHolder();
			holder.textSSID = (TextView) convertView.findViewById(R.id.textSSID);   	    
			holder.textChannel = (TextView) convertView.findViewById(R.id.textChannel);   	    
			holder.textLevel = (TextView) convertView.findViewById(R.id.textLevel);  		 
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		int channel = Utils.FrequencyToChannel(mScanResults.get(position).frequency);			
		holder.textSSID.setText(mScanResults.get(position).SSID);
		// only 2.4 GHz channels (1-14) are shown
		if ((channel > 0) && (channel <= 14)) {
			holder.textChannel.setText(String.valueOf(channel));
		} else {
			holder.textChannel.setText("N/A");
		}		
		// level is the raw signal strength from ScanResult, in dBm.
		holder.textLevel.setText(String.valueOf(mScanResults.get(position).level));		
		return convertView;
	}
	@Override
	public Filter getFilter() {
		// No filtering is offered, because the filter returned is null.
		return null;
	}	
}
