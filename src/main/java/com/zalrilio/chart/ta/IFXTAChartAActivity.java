/*
 * Hosts the chart view and drives it from an options menu. On first creation it fetches price bars
 * in the background from a configured chart URL, using a default product, point count and
 * interval, and hands them to the chart. Menu choices either refetch with one of those three
 * settings changed or call the chart directly to change chart type, grids, studies, cross hair and
 * drawing tools. Across configuration changes the chart state and current settings travel in a
 * SavedBundle, so no refetch is needed. The back key asks for confirmation before finishing.
 */
package com.zalrilio.chart.ta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.zalrilio.ui.util.ServerProperties;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Vector;

public class IFXTAChartAActivity extends Activity {
	
	/**
	 * Parses each record's timestamp: two-digit day, English month abbreviation, year and a
	 * 12-hour time with an AM/PM marker. Locale.US keeps the month names and marker in English
	 * whatever the device locale.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mm:ss a", Locale.US);
	TAChartMain chartMain;
	
	/**
	 * Current settings, which menu handlers read when they change only one of them; the menu maps
	 * interval 1440 to DAILY.
	 */
	String currProduct = "EURUSD";
	int currPoints = 100;
	int currInterval = 1440;
	
	/**
	 * Holds everything needed to rebuild the screen after a configuration change without fetching
	 * again.
	 */
	public class SavedBundle
	{
		public TAChartMain.SavedBundle chartBundle;
		public String currProduct;
		public int currPoints;
		public int currInterval;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {	
        super.onCreate(savedInstanceState);        
        
        // Non-null only when the activity is recreated after returning a bundle from
        // onRetainNonConfigurationInstance. The chart is then rebuilt from its saved state and no
        // fetch is made.
        SavedBundle bundle = (SavedBundle)getLastNonConfigurationInstance();
        if (bundle != null)
        {        	
            chartMain = new TAChartMain(this, bundle.chartBundle);

            currProduct = bundle.currProduct;
            currPoints = bundle.currPoints;
            currInterval = bundle.currInterval;        	
        }
        else
        {
        	chartMain = new TAChartMain(this, null);
        	
            // On first launch the default product uses 4 decimal places, the same value
            // decimalPlaceFor gives for a pair not ending in JPY.
            refreshChartData(currProduct, currPoints, currInterval, 4);        	
        }
                
        setContentView(chartMain);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance()
    {
    	// The framework calls this before a configuration change destroys the activity, and the
    	// new instance gets the returned object back through getLastNonConfigurationInstance.
    	SavedBundle bundle = new SavedBundle();
    	bundle.chartBundle = chartMain.getSavedBundle();
    	bundle.currProduct = currProduct;
    	bundle.currPoints = currPoints;
    	bundle.currInterval = currInterval;
    	
    	return bundle;
    }
    
    private void refreshChartData(final String product, final int points, final int interval, final int decimalplace)
    {
    	// The settings are stored before the fetch starts, so they change even if the fetch fails,
    	// and later menu choices build on them.
    	currProduct = product;
    	currPoints = points;
    	currInterval = interval;
    	
    	// The UI thread may not do network I/O, so the fetch runs in the background and the chart
    	// is set on the UI thread. AsyncTask runs one fetch at a time, so the last choice shows last.
    	new AsyncTask<Void, Void, Vector<DataItem>>() {
	    	@Override
	    	protected Vector<DataItem> doInBackground(Void... params) {
		    	InputStreamReader in = null;
		        StringBuffer sb = new StringBuffer();
		        try 
		        {
					// The base URL comes from server properties with a default; interval, point
					// count and product are appended as query parameters.
					URL chartUrl = new URL(ServerProperties.getInstance().get("chartUrl", "http://charts.example/chart/chart.aspx")+"?nInterval="+interval+
									"&nPoint="+points+
				    				"&bGetCurrentTradeDate=0&bNewDateFormat=1&sQSDescription="+product);
					in = new InputStreamReader(chartUrl.openStream());
				    // Reads one char at a time until the end of the stream.
				    int c;
				    while( (c=in.read()) != -1 ) sb.append((char)c);
				} 
		        catch (MalformedURLException e) {
				    // A failed connection or read is only logged, leaving sb with whatever was
				    // read, possibly nothing.
				    e.printStackTrace();
				} catch (IOException e) {
				    e.printStackTrace();
				}
				finally
				{
					if (in != null)
					{
						try
						{
							in.close();
						} catch (IOException e) {}
					}
				}
				
				Vector<DataItem> vec = new Vector<DataItem>();
				// Records are separated by ^, and the -1 limit keeps trailing empty strings. An
				// empty response gives one empty record whose date fails to parse, so the chart
				// receives an empty vector.
				String[] strs = sb.toString().split("\\^", -1);
		Log.v("TAG", "strs.length:"+strs.length);
		        for(int i=0; i<strs.length; i++)
		        {
		        	String[] data = strs[i].split(";", -1); 
		        	// each record: date;open;high;low;close
		        	try
		        	{
		        		// A record whose date cannot be parsed is logged and dropped, and the
		        		// other records still load.
		        		long datetime = sdf.parse(data[0]).getTime();
		        		double open = Double.parseDouble(data[1]);
		        		double high = Double.parseDouble(data[2]);
		        		double low = Double.parseDouble(data[3]);
		        		double close = Double.parseDouble(data[4]);
		        		double volume = 0.0;
		        		DataItem dataitem = new DataItem(datetime, open, high, low, close, volume);
		        		// Inserting at index 0 stores the records in the reverse of the order
		        		// received.
		        		vec.insertElementAt(dataitem, 0);
		        	}
		        	catch (ParseException e)
		        	{
		        		e.printStackTrace();
		        	}
		        }
		
				return vec;
	    	}

	    	@Override
	    	protected void onPostExecute(Vector<DataItem> vec) {
		    	// Runs on the UI thread once the fetch finishes; decimal places and caption are
		    	// set before the data is handed over.
		    	chartMain.setDecimalPlace(decimalplace);
		    	chartMain.setChartCaption(product);
				chartMain.setData(vec);
	    	}
    	}.execute();
    }

    private int decimalPlaceFor(String product)
    {
    	// Pairs ending in JPY get 2 decimal places and all others 4: USDJPY gives 2, EURUSD gives
    	// 4.
    	return product.endsWith("JPY") ? 2 : 4;
    }

    @Override 
	public boolean onCreateOptionsMenu(Menu menu) 
    { 
    	// Submenu headers use ids 0, 7, 12, 16, 21, 28 and 33, which onOptionsItemSelected does
    	// not handle. Only the entries' ids are cases there, and study ids 43 to 49 lie after the
    	// tool ids 34 to 42.
    	SubMenu sub = menu.addSubMenu(0, 0, 0, "Product");
        sub.add(0, 1, 0, "EURUSD");
        sub.add(0, 2, 0, "USDJPY");
        sub.add(0, 3, 0, "EURJPY");
        sub.add(0, 4, 0, "AUDUSD");
        sub.add(0, 5, 0, "GBPUSD");
        sub.add(0, 6, 0, "GBPJPY");
    	
    	sub = menu.addSubMenu(0, 7, 0, "Points");
        sub.add(0, 8, 0, "100");
        sub.add(0, 9, 0, "200");
        sub.add(0, 10, 0, "300");
        sub.add(0, 11, 0, "1000");
        
    	sub = menu.addSubMenu(0, 12, 0, "Chart Type");
        sub.add(0, 13, 0, "Line Chart");
        sub.add(0, 14, 0, "Bar Chart");
        sub.add(0, 15, 0, "Candle Chart");
        
    	sub = menu.addSubMenu(0, 16, 0, "Enable Grid");
        sub.add(0, 17, 0, "Disable All Grids");
        sub.add(0, 18, 0, "Vertical Grid Only");
        // The third argument is the sort order; the values used here still leave the entries in
        // insertion order.
        sub.add(0, 19, 1, "Horizontal Grid Only");
        sub.add(0, 20, 2, "Enable All Grids");
        
    	sub = menu.addSubMenu(0, 21, 0, "Interval");
        sub.add(0, 22, 0, "1 MINUTE");
        sub.add(0, 23, 0, "15 MINUTES");
        sub.add(0, 24, 1, "30 MINUTES");
        sub.add(0, 25, 2, "HOURLY");
        sub.add(0, 26, 2, "DAILY");
        sub.add(0, 27, 2, "WEEKLY");
        
    	sub = menu.addSubMenu(0, 28, 0, "Study");
        sub.add(0, 29, 0, "Remove All");
        sub.add(0, 30, 0, "SMA");
        sub.add(0, 31, 0, "EMA");
        sub.add(0, 32, 0, "RSI");
        sub.add(0, 43, 0, "SSTO");
        sub.add(0, 44, 0, "ATR");
        sub.add(0, 45, 0, "BOL");
        sub.add(0, 46, 0, "MACD");
        sub.add(0, 47, 0, "ADX");
        sub.add(0, 48, 0, "DeM");
        sub.add(0, 49, 0, "IKH");
        
    	sub = menu.addSubMenu(0, 33, 0, "Tool");
        sub.add(0, 34, 0, "Remove All Tool");
        sub.add(0, 35, 0, "Remove Selected Tool");
        sub.add(0, 36, 0, "Enable Cross Hair");
        sub.add(0, 37, 0, "Disable Cross Hair");
        sub.add(0, 38, 0, "Single Line");
        sub.add(0, 39, 0, "Arc");
        sub.add(0, 40, 0, "Retracement");
        sub.add(0, 41, 0, "Fan Lines");
        sub.add(0, 42, 0, "Channel Lines");
        
        return super.onCreateOptionsMenu(menu); 
	}
    
    @Override
    public void onBackPressed()
    {
    	final AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	// setCancelable(false) stops the back key and outside touches from dismissing the dialog,
    	// so only Yes or No closes it. Yes finishes the activity and No just dismisses the dialog.
    	alert.setMessage("Are you sure you want to exit?")
    		 .setCancelable(false)
    		 .setPositiveButton("Yes",
    				 new DialogInterface.OnClickListener()
    		 		{
    					public void onClick(DialogInterface dialog, int id)
    					{
    						IFXTAChartAActivity.this.finish();
    					}
    		 		})
    			.setNegativeButton("No",
    				 new DialogInterface.OnClickListener()
   		 			{
   						public void onClick(DialogInterface dialog, int id)
   						{
   							dialog.cancel();
   						}
   		 			}); 
  
    	AlertDialog alertDialog = alert.create();
    	alertDialog.show();
    }
    
    @Override 
	public boolean onOptionsItemSelected(MenuItem item) 
    {    	
		switch (item.getItemId())
		{
		// Product choices keep the current points and interval, and the decimal places they pass
		// equal what decimalPlaceFor returns for each pair.
		case 1:
			refreshChartData("EURUSD", currPoints, currInterval, 4);
			break;
		case 2:
			refreshChartData("USDJPY", currPoints, currInterval, 2);
			break;
		case 3:
			refreshChartData("EURJPY", currPoints, currInterval, 2);
			break;
		case 4:
			refreshChartData("AUDUSD", currPoints, currInterval, 4);
			break;
		case 5:
			refreshChartData("GBPUSD", currPoints, currInterval, 4);
			break;
		case 6:
			refreshChartData("GBPJPY", currPoints, currInterval, 2);
			break;
		// Point choices keep the current product and interval.
		case 8:
			refreshChartData(currProduct, 100, currInterval, decimalPlaceFor(currProduct));
			break;
		case 9:
			refreshChartData(currProduct, 200, currInterval, decimalPlaceFor(currProduct));
			break;
		case 10:
			refreshChartData(currProduct, 300, currInterval, decimalPlaceFor(currProduct));
			break;
		case 11:
			refreshChartData(currProduct, 1000, currInterval, decimalPlaceFor(currProduct));
			break;
		case 13:
			chartMain.switchChartType(TAChartMain.CHART_TYPE.LINE);
			break;
		case 14:
			chartMain.switchChartType(TAChartMain.CHART_TYPE.BAR);
			break;
		case 15:
			chartMain.switchChartType(TAChartMain.CHART_TYPE.CANDLE);
			break;
		case 17:
			chartMain.setEnableGrid(TAChartMain.GRID_TYPE.HORIZONTAL, false);
			chartMain.setEnableGrid(TAChartMain.GRID_TYPE.VERTICAL, false);
			break;
		case 18:
			chartMain.setEnableGrid(TAChartMain.GRID_TYPE.HORIZONTAL, false);
			chartMain.setEnableGrid(TAChartMain.GRID_TYPE.VERTICAL, true);
			break;
		case 19:
			chartMain.setEnableGrid(TAChartMain.GRID_TYPE.HORIZONTAL, true);
			chartMain.setEnableGrid(TAChartMain.GRID_TYPE.VERTICAL, false);
			break;			
		case 20:
			chartMain.setEnableGrid(TAChartMain.GRID_TYPE.HORIZONTAL, true);
			chartMain.setEnableGrid(TAChartMain.GRID_TYPE.VERTICAL, true);
			break;
		// The date type changes at once, while the refetched data arrives later in onPostExecute.
		case 22:
			refreshChartData(currProduct, currPoints, 1, decimalPlaceFor(currProduct));
    		chartMain.setDateType(TAChartMain.DATE_TYPE.ONE_MINUTE);
			break;
		case 23:
			refreshChartData(currProduct, currPoints, 15, decimalPlaceFor(currProduct));
    		chartMain.setDateType(TAChartMain.DATE_TYPE.FIFTHTEEN_MINUTES);
			break;
		case 24:
			refreshChartData(currProduct, currPoints, 30, decimalPlaceFor(currProduct));
    		chartMain.setDateType(TAChartMain.DATE_TYPE.THIRTY_MINUTES);
			break;
		case 25:
			refreshChartData(currProduct, currPoints, 60, decimalPlaceFor(currProduct));
    		chartMain.setDateType(TAChartMain.DATE_TYPE.HOURLY);
			break;
		case 26:
			refreshChartData(currProduct, currPoints, 1440, decimalPlaceFor(currProduct));
    		chartMain.setDateType(TAChartMain.DATE_TYPE.DAILY);
			break;
		case 27:
			refreshChartData(currProduct, currPoints, 32767, decimalPlaceFor(currProduct));
    		chartMain.setDateType(TAChartMain.DATE_TYPE.WEEKLY);
			break;
		case 29:
    		chartMain.removeAllStudy();
			break;
		case 30:
    		chartMain.addStudy(new TAStudySMA());
			break;
		case 31:
    		chartMain.addStudy(new TAStudyEMA());
			break;
		case 32:
    		chartMain.addStudy(new TAStudyRSI());
			break;
		case 34:
    		chartMain.removeAllDrawingTool();
			break;
		case 35:
    		chartMain.removeSelectedDrawingTool();
			break;
		// Cross hair and drawing tools exclude each other here: enabling the cross hair clears the
		// current tool, and picking a tool turns the cross hair off.
		case 36:
    		chartMain.setEnableCrossHair(true);
    		chartMain.clearCurrentDrawingTool();
			break;
		case 37:
    		chartMain.setEnableCrossHair(false);
    		chartMain.clearCurrentDrawingTool();
			break;
		case 38:
    		chartMain.setEnableCrossHair(false);
    		chartMain.setDrawingTool(TAChartMain.DRAWINGTOOL_TYPE.SINGLE_LINE);
			break;
		case 39:
    		chartMain.setEnableCrossHair(false);
    		chartMain.setDrawingTool(TAChartMain.DRAWINGTOOL_TYPE.ARC);
			break;
		case 40:
    		chartMain.setEnableCrossHair(false);
    		chartMain.setDrawingTool(TAChartMain.DRAWINGTOOL_TYPE.RETRACEMENT);
			break;
		case 41:
    		chartMain.setEnableCrossHair(false);
    		chartMain.setDrawingTool(TAChartMain.DRAWINGTOOL_TYPE.FAN_LINES);
			break;
		case 42:
    		chartMain.setEnableCrossHair(false);
    		chartMain.setDrawingTool(TAChartMain.DRAWINGTOOL_TYPE.CHANNEL_LINES);
			break;		
		case 43:
    		chartMain.addStudy(new TAStudySSTO());
			break;
		case 44:
    		chartMain.addStudy(new TAStudyATR());
			break;
		case 45:
    		chartMain.addStudy(new TAStudyBOL());
			break;
		case 46:
    		chartMain.addStudy(new TAStudyMACD());
			break;
		case 47:
    		chartMain.addStudy(new TAStudyADX());
			break;
		case 48:
    		chartMain.addStudy(new TAStudyDeMarker());
			break;
		case 49:
    		chartMain.addStudy(new TAStudyIKH());
			break;
    	}
		
		
	    // Every item, handled or not, falls through to the superclass result.
	    return super.onOptionsItemSelected(item);
	}
}
