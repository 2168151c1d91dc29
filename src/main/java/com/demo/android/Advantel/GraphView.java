/*
 * Draws a chart on a black background against a fixed scale of -110 to -30. It draws a gray grid
 * with one line per label, white labels and a title, then the data as bars, as a line, or, in ARC
 * mode, as one half-ellipse per Wi-Fi scan result placed on its channel. The data constructor
 * replaces null arguments with empty ones, while the layout constructors call initGraph, which
 * sets up the channel chart in ARC mode. onDraw works out every position from the current size.
 */
package com.demo.android.Advantel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.net.wifi.ScanResult;
import android.util.AttributeSet;
import android.view.View;

import com.demo.android.Advantel.Core.Utils;

import java.util.Random;

public class GraphView extends View 
{
	private float[] values;
	private String[] horlabels;
	private String[] verlabels;
	private String title;
	private Paint paint;
	private RectF rectArc;	
	private int type;
	private Random rnd;
	
	/**
	 * Type codes compared in onDraw; any other value draws only the grid and title.
	 */
	public static int BAR = 1;
	public static int LINE = 2;
	public static int ARC = 3;
	
	/**
	 * Twenty colours, matching the bound of rnd.nextInt(20) that picks one per arc.
	 */
	private int [] colours = new int [] {
	Color.argb(255,255,0,0), Color.argb(255,0,255,0), Color.argb(255,0,0,255), 
	Color.argb(255,255,255,0), Color.argb(255,0,255,255), Color.argb(255,255,0,255),
	Color.argb(255,255,140,0), Color.argb(255,154,205,50), Color.argb(255,144,238,144), 
	Color.argb(255,30,144,255), Color.argb(255,138,43,226), Color.argb(255,255,20,147),
	Color.argb(255,255,192,203), Color.argb(255,244,164,96), Color.argb(255,230,230,250),
	Color.argb(255,255,239,213), Color.argb(255,147,112,219), Color.argb(255,127,255,212),
	Color.argb(255,124,252,0), Color.argb(255,255,127,80)};
	
	public GraphView(Context context, float[] values, String title, String[] horlabels, String[] verlabels, int type) 
	{
		super(context);		
		if (values == null)
			this.values = new float[0];
		else
			this.values = values;
		if (title == null)
			this.title = "";
		else
			this.title = title;
		if (horlabels == null)
			this.horlabels = new String[0];
		else
			this.horlabels = horlabels;
		if (verlabels == null)
			this.verlabels = new String[0];
		else
			this.verlabels = verlabels;
		this.type = type;
		paint = new Paint();
		rectArc = new RectF();
		rnd = new Random();
		this.setBackgroundColor(Color.BLACK);
	}
	
	public GraphView(Context context) 
	{
		super(context);
		this.initGraph();
	}
	
	public GraphView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.initGraph();
	}

	public GraphView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		this.initGraph();
	}
	
	private void initGraph()
	{
		values = new float[15];
		verlabels = new String[9];
		horlabels = new String[16];
		for (int i=0; i<=14; i++)
		{
			horlabels[i] = String.valueOf(i);
		}
		// The blank 16th label gives 15 intervals, so channel 14 lies one column inside the right
		// edge.
		horlabels[15] = " ";
		for (int i=-110; i<=-30; i+=10)
		{
			// Maps -110..-30 in steps of 10 to indexes 8..0: -110 gives 11 - 3 = 8 and -30 gives 3
			// - 3 = 0, so the top line reads -30.
			verlabels[(-i/10)-3] = String.valueOf(i);
		}
		title = "RxLevel (dBm) / Channel";
		this.type = ARC;
		paint = new Paint();
		rectArc = new RectF();
		rnd = new Random();
		this.setBackgroundColor(Color.BLACK);
	}
	
	protected void onDraw(Canvas canvas) 
	{
		final float hstart = 40f;
		final float vstart = 20f;
		
		final float h = this.getHeight();
		final float w = this.getWidth() - 1;
		  
		final float max = getMax();
		final float min = getMin();
		final float diff = max - min;
		
		final float graphheight = h - (vstart * 2);
		final float graphwidth = w - hstart;
		
		paint.setTextAlign(Align.LEFT);
		// Reset on each draw because the ARC branch raises the text size for SSIDs.
		paint.setTextSize(20f);
		
		final int vers = verlabels.length - 1;
		for (int i = 0; i < verlabels.length; i++) 
		{
			paint.setColor(Color.DKGRAY);
			final float y = ((graphheight / vers) * i) + vstart;
			canvas.drawLine(hstart, y, w, y, paint);
			paint.setColor(Color.WHITE);
		    canvas.drawText(verlabels[i], 0, y, paint);
		}
		
		final int hors = horlabels.length - 1;
		for (int i = 0; i < horlabels.length; i++) 
		{
		    paint.setColor(Color.DKGRAY);
		    final float x = ((graphwidth / hors) * i) + hstart;
		    canvas.drawLine(x, h - vstart, x, vstart, paint);
		    paint.setTextAlign(Align.CENTER);
		    // The first and last labels are aligned inward so their text stays inside the view.
		    if (i==(horlabels.length-1))
		        paint.setTextAlign(Align.RIGHT);
		    if (i==0)
		        paint.setTextAlign(Align.LEFT);
		    paint.setColor(Color.WHITE);
		    canvas.drawText(horlabels[i], x, h-4, paint);
		}
		
		paint.setTextAlign(Align.CENTER);
		canvas.drawText(title, (w-hstart)/2 + hstart, vstart-4, paint);
		
		if (max != min)
		{
			paint.setColor(Color.LTGRAY);
			if (this.type == BAR)
			{
			final float datalength = values.length;
			final float colwidth = graphwidth/datalength;
			for (int i = 0; i < values.length; i++) 
			{
				final float val = values[i] - min;				
				// Scales the value to 0..1 on the fixed range: -70 gives (-70 + 110) / 80 = 0.5, a
				// bar half the graph height.
				final float rat = val / diff;
				final float ht = (graphheight) * rat;
				final float left = (i * colwidth) + hstart;
				final float top = (vstart + graphheight) - ht;
				
				canvas.drawRect(left, top, left + (colwidth - 1), h - (vstart - 1), paint);
			    } 				
			} else if (this.type == LINE)
			{
				final float datalength = values.length;
				final float colwidth = graphwidth/datalength;
			    final float halfcol = colwidth / 2;
			    float lasth = 0;
			    for (int i = 0; i < values.length; i++) 
			    {
			    	final float val = values[i] - min;				
				    final float rat = val / diff;
				    final float h1 = (graphheight) * rat;
				    // Each segment joins the previous value to this one at the column centres, so
				    // n values give n - 1 segments.
				    if (i>0)
				    	canvas.drawLine(((i-1) * colwidth) + (hstart+1) + halfcol, 
				    			(vstart-lasth) + graphheight, (i * colwidth) + (hstart+1) + halfcol, (vstart-h1) + graphheight, paint);
				    lasth = h1;
				}
			} else if (this.type == ARC)
			{
				// Based on the label count rather than on values, so channel n sits on the n-th
				// vertical grid line at hstart + n × colwidth.
				final float colwidth = graphwidth/(horlabels.length - 1);				
				final float halfcol = (colwidth - 1) / 2;				
				
				if (MainActivity.listScanResults != null)
				{
					for (ScanResult sc:MainActivity.listScanResults)
					{
						int nChannel = Utils.FrequencyToChannel(sc.frequency);
						if ((nChannel <= 0) || (nChannel > 14))
							continue;
						// A fresh random colour is picked on every draw, so arc colours change
						// each time the view redraws.
						int colour = colours[rnd.nextInt(20)];
						paint.setColor(colour);
						paint.setStyle(Style.STROKE);
						final float val = sc.level - min;
						final float h1 = ((graphheight) * val / diff);
						// The box spans two columns on either side of the channel; channel 6
						// covers columns 4 to 8 past hstart.
						rectArc.left = hstart + (nChannel * colwidth) - (colwidth * 2);
						rectArc.top = vstart-h1 + graphheight;
						rectArc.right = hstart + (nChannel * colwidth) + (colwidth * 2);
						rectArc.bottom = h - (vstart - 1);
						// Doubling the height puts the ellipse centre on the axis, so the upper
						// half rises from the axis to the signal level.
						rectArc.bottom += rectArc.height();
						// A start of 180° with a 180° sweep draws the upper half, and useCenter
						// closes it through the centre.
						canvas.drawArc(rectArc, 180, 180, true, paint);
						paint.setTextAlign(Align.LEFT);
						paint.setTextSize(30);
						canvas.drawText(sc.SSID, rectArc.left+halfcol, rectArc.top, paint);
					}
				}
			}
		}				
	}
	
	private float getMax() 
	{
		return -30f;
	}
	
	private float getMin() 
	{
		return -110f;
	}
}
