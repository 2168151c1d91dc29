/*
 * Shows the about screen: it inflates the about layout, sets one text view to "Version " plus the
 * installed package's version name, and fills another with the whole text of a raw resource, read
 * one byte at a time.
 */
package com.demo.android.Advantel;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AboutActivity extends Activity 
{
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    	LayoutInflater li = getLayoutInflater();
    	View v = li.inflate(R.layout.about, null);
    	setContentView(v);    	
        TextView t = (TextView) findViewById(R.id.textVersion);

        String strVersion = "Version ";
        PackageManager pm = this.getPackageManager();
        try 
        {
        	// Flags 0 asks only for basic package info, which is enough for versionName; if the
        	// lookup fails, the label stays "Version " with nothing after it.
        	PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
        	strVersion += packageInfo.versionName;
		} catch (Exception e) {}
		t.setText(strVersion);        
        t = (TextView) findViewById(R.id.textAppDescription);
        t.setText(readTxt());
    }
    
    private String readTxt()
    {
      InputStream inputStream = getResources().openRawResource(R.raw.advantel_description);

      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      int i;
      try
      {
    	  i = inputStream.read();
    	  while (i != -1)
    	  {
    		  byteArrayOutputStream.write(i);
    		  i = inputStream.read();
    	  }
    	  inputStream.close();
       } catch (IOException e) {}
      	// The bytes are decoded with the platform default charset, and if a read fails partway,
      	// the text copied so far is still returned.
      	return byteArrayOutputStream.toString();
   }

}
