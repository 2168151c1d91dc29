/*
 * Supplies the four swipeable pages of the main screen, with titles for a page indicator.
 * instantiateItem picks each page's layout by position and inflates it, reusing the map page if
 * the pager already holds it. It adds list headers to the Wi-Fi and neighbour pages, then asks the
 * host activity to refresh that page's contents. destroyItem never removes the map page, so it
 * stays in the pager and is found again next time.
 */
package com.demo.android.Advantel;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.viewpagerindicator.TitleProvider;

public class ViewPagerAdapter extends PagerAdapter implements TitleProvider
{
	private final Context context;
	/**
	 * The order fixes the page positions used by instantiateItem and destroyItem: 0 Wi-Fi, 1
	 * overview, 2 map, 3 neighbours.
	 */
	private static String [] titles = {"WiFi networks", "Overview", "Map", "Neighbour cells"};
	
	public ViewPagerAdapter(Context context) 
	{
	    this.context = context;
    }
	
	@Override
	public String getTitle(int position) 
	{
		return titles[position];
	}

	@Override
	public int getCount() 
	{
		return titles.length;
	}
	
	@Override
    public Object instantiateItem(View collection, int position) 
	{
		boolean bInflated = false;
		View layout = null;
		LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        int res = 0;        
        switch (position) 
        {   
        case 0:
        	res = R.layout.wifipage;
        	break;
        case 1:           
          res = R.layout.mainpage;
          break;
        case 2:
        	res = R.layout.mappage;
          break;
        case 3:
          res = R.layout.neighbourspage;
          break;
      }
          
      // If we reach the map page, see if it instantiated already.
      if (position == 2)
      {
    	 // Searches the pager's existing children; a match skips inflation, so the map page is
    	 // added to the pager only once.
    	 layout = collection.findViewById(R.id.mapview);
      }
     
      if (layout == null) 
      {
          layout = inflater.inflate(res, null);
          bInflated = true;
      }
      
      if (position == 0)
      {
    	  ListView wifiListView = (ListView)layout.findViewById(R.id.listViewWiFi);
          // This page was just inflated, so the header goes once onto a fresh list.
          wifiListView.addHeaderView(inflater.inflate(R.layout.wifipageheader, null));              
      } else if (position == 3)
      {
    	  ListView neighboursListView = (ListView)layout.findViewById(R.id.listViewNeighbours);
          neighboursListView.addHeaderView(inflater.inflate(R.layout.neighbourspageheader, null));
      }
     
      if (bInflated)
          ((ViewPager) collection).addView(layout, 0);      
      MainActivity mainActivity = (MainActivity) context;
      if (mainActivity != null)
      {
          switch (position) 
          {
              case 0:// WiFi page                
            	  final WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            	  // Starts a Wi-Fi scan; its results arrive later by broadcast rather than being
            	  // returned here.
            	  wifiMgr.startScan();
            	  break;
              case 1:
                mainActivity.refreshRecBinsCount();
                break;
              case 2: // map page
                mainActivity.refreshMapView();
                break;
              case 3: // neighbours page                
                mainActivity.initNeighboursList();
                break;
              default:
                break;
          }
      }      
      return layout;
     }
	
	@Override
    public void destroyItem(View collection, int position, Object object) 
    {
        if (position != 2)
            ((ViewPager) collection).removeView((View) object);
    }

	@Override
	public void finishUpdate(View container) 
	{
	}

	@Override
	public boolean isViewFromObject(View view, Object object) 
	{		
	    // Works because instantiateItem returns the page view itself as the key object.
	    return view.equals(object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader)
	{
	}

	@Override
	public Parcelable saveState() 
	{
		return null;
	}

	@Override
	public void startUpdate(View container) 
	{
	}
}
