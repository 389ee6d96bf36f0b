/*
 * Connects a quote stream to the app's quote listeners and keeps the product selections for the
 * quote tab. startStreamConnector builds a StreamConnector from the host list and port ranges and
 * passes this object in as its callback. The connector's data, loss and resume callbacks are
 * passed on to every registered QuoteListener, and each listener's failure is logged without
 * stopping the rest. The latest full price map is kept so that a listener added later gets an
 * immediate full update. The product setters only record selections and raise
 * bQuoteTabSettingChanged. The methods that call the connector directly need startStreamConnector
 * to have run first.
 */
package com.zalrilio.apicore;

import com.zalrilio.quote.QuotePriceUpdate;
import com.zalrilio.quote.StreamConnector;
import com.zalrilio.quote.StreamListener;
import com.zalrilio.trade.listener.QuoteListener;
import com.zalrilio.util.ChannelAddress;
import com.zalrilio.util.FastArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QSManager implements StreamListener
{
    
    /**
     * Raised by the product and quote-type setters; none of the methods here reads or clears it.
     */
    private boolean bQuoteTabSettingChanged;   
    private ArrayList<QuoteListener> quoteListenerList = new ArrayList<QuoteListener>();
    /**
     * Replaced on every data callback and cleared on start and stop, so a replay only ever uses
     * the map from the current session.
     */
    private Map lastFullQuotePriceUpdateMap;         //last full update, replayed to listeners added later
    
    /**
     * Stays -1 until startStreamConnector finds a branch code other than -1 on the ControlManager;
     * it is then reused by speedUp and resetSpeed.
     */
    private int nBranchCode = -1;     
    private String allExtraProducts = "";
    
    protected StreamConnector streamConnector = null;
    
    private FastArrayList quoteExtraProductList = new FastArrayList();   
    private FastArrayList quoteAdvancedExtraProductList = new FastArrayList();    
    private FastArrayList priceExtraProductList = new FastArrayList();    
    private FastArrayList chartProductList = new FastArrayList();        
    private String limitOpenProduct = null, pipCalculaterProduct = null;    
    private int quoteType = -1;
    
    private boolean bLogout = false;
    private boolean bQuoteServerResume = false;
    
    private ControlManager controlMgr;
    
    /**
     * One list per host entry; only the first and last element of each list are read, as the
     * bounds of that host's port range.
     */
    private ArrayList[] qsPorts;
    private String[] qsHosts;  
    
    public QSManager(ControlManager controlMgr, ArrayList[] qsPorts, String[] qsHosts)
    {
        this.controlMgr = controlMgr;
        this.qsPorts = qsPorts;
        this.qsHosts = qsHosts;        
    }
    
    public QSManager(ControlManager controlMgr, ChannelAddress channelAddress)
    {
        this(controlMgr, channelAddress.getQsPorts(), channelAddress.getQsHosts());        
    }
    
    public void setChannelAddress(ChannelAddress channelAddress)
    {
        qsPorts = channelAddress.getQsPorts();
        qsHosts = channelAddress.getQsHosts();
    }
    
    public void addListener(QuoteListener quoteListener)
    {
        // A listener that is already registered is not added twice, but it still gets the replay
        // and the socket resume below.
        if (!this.quoteListenerList.contains(quoteListener))
            this.quoteListenerList.add(quoteListener);
        
        if (lastFullQuotePriceUpdateMap != null)
        {
            try
            {
                // Replays the stored map as a full update: the map, a fresh list of its values,
                // and null for the new-quote list, so the listener's own later changes to the list
                // don't touch the stored map's values.
                quoteListener.onQuoteChange(lastFullQuotePriceUpdateMap, new ArrayList(lastFullQuotePriceUpdateMap.values()), null);  //Force a full update
            }
            catch (Throwable th)
            {
                controlMgr.onEventLog(3, "Error in QuoteListener#onQuoteChange", th);                
            }            
        }
        
        // No connector exists before startStreamConnector, so nothing is resumed for listeners
        // added earlier.
        if (streamConnector != null)
            streamConnector.resumeToBuildSocket();
    }
    
    public void removeListener(QuoteListener quoteListener)
    {
        this.quoteListenerList.remove(quoteListener);
    }
    
    public ArrayList getListenerList()
    {
        // Returns a shallow copy, so callers can iterate it while listeners are being added or
        // removed.
        return (ArrayList)this.quoteListenerList.clone();
    }
    
    
    public StreamConnector startStreamConnector()
    {
        int[] fromPorts = new int[qsPorts.length];
        int[] toPorts = new int[qsPorts.length];
        
        // Each port list must be non-empty and hold Integers. For example [8000, 8001, 8002] gives
        // from 8000 and to 8002, and the middle values are ignored.
        for (int i = 0; i < qsPorts.length; i++)
        {
            fromPorts[i] = (Integer)qsPorts[i].get(0);
            toPorts[i] = (Integer)qsPorts[i].get(qsPorts[i].size() - 1);            
        }      
        
        // A -1 from the ControlManager keeps whatever branch code was stored before.
        if (controlMgr.getBranchCode() != -1)
            nBranchCode = controlMgr.getBranchCode();
        
        // "A" is sent for an agent session and "C" otherwise. The 500 given here is the same value
        // that resetSpeed passes back later.
        streamConnector = new StreamConnector(this, qsHosts, fromPorts, toPorts, true, 
                controlMgr.getIsAgent() ? "A" : "C", controlMgr.getSessionID(), nBranchCode, 500L);
                      
        controlMgr.onEventLog(1, "Start binary quote message");
        
        // Cleared before start so that a listener added before the first update of the new session
        // doesn't get the old session's prices.
        lastFullQuotePriceUpdateMap = null;
        streamConnector.start();
        return streamConnector;
    }
    
    public void stopStreamConnector()
    {
        // Detaches this manager from the connector before closing it. The field itself is not set
        // to null.
        if (getStreamConnector() != null) 
        {
            streamConnector.removeListener(this);
            streamConnector.close();
        }
        
        lastFullQuotePriceUpdateMap = null;
                
        bLogout = true;                 
    }
    
    public void onStreamStartReply(boolean status) 
    {
    }    
    public void onHeartBeat()
    { }
    
    /**
     * Runs on each connector update: the map is stored for later replays, new quotes are filtered,
     * and then every listener is called in order.
     */
    public void onQuoteDataChange(Map priceUpdateMap, ArrayList priceUpdateList, ArrayList newQuoteList)
    {
        lastFullQuotePriceUpdateMap = priceUpdateMap;
        
        if (newQuoteList != null && this.controlMgr.getIsSupportQuoteTab())
        {
            // The filter edits the passed list in place. It uses a substring test on
            // allExtraProducts, so a description found anywhere inside that string is dropped. The
            // i-- undoes the coming i++ after a removal: removing index 2 shifts the next entry
            // into 2, and the loop tests index 2 again.
            for (int i = 0; i < newQuoteList.size(); i++)
                if (allExtraProducts.contains(((QuotePriceUpdate)newQuoteList.get(i)).getQSDescription()))
                    newQuoteList.remove(i--);
        }
        
        // Each listener gets its own try block, so an exception from one is logged at level 3 and
        // the later listeners are still called.
        for (int i = 0 ; i < this.quoteListenerList.size() ; i ++)
        {           
            try
            {                         
                this.quoteListenerList.get(i).onQuoteChange(priceUpdateMap, priceUpdateList, newQuoteList);
            }
            catch (Throwable th)
            {
                controlMgr.onEventLog(3, "Error in QuoteListener#onQuoteChange", th);
            }
        }         
    }
    
    public void onQuoteServerLost()
    {
        controlMgr.onEventLog(1, "onQuoteServerLost");
        
        // Reset on every loss, so bQuoteServerResume() reports true only after a resume success
        // that followed the latest loss.
        bQuoteServerResume = false;
        
        for (int i = 0; i < this.quoteListenerList.size() ; i ++)
            try
            {
                this.quoteListenerList.get(i).onQuoteServerLost();
            }
            catch (Throwable th)
            {
                controlMgr.onEventLog(3, "Error in QuoteListener#onQuoteServerLost", th);
            }
    }
    
    public void onQuoteServerResumeSuccess()
    {
        controlMgr.onEventLog(1, "onQuoteServerResumeSuccess");
        
        bQuoteServerResume = true;
        
        for (int i = 0 ; i < this.quoteListenerList.size() ; i ++)
            try
            {
                this.quoteListenerList.get(i).onQuoteServerResumed();
            }
            catch (Throwable th)
            {
                controlMgr.onEventLog(3, "Error in QuoteListener#onQuoteServerResumed", th);
            }
    }
    
    public boolean bQuoteServerResume()
    {
        return bQuoteServerResume;
    }
    
    public void onInvalidChange(String description) 
    {
    }              
    
    public List getStreamProductTradingList()
    {
        // Returns null while no connector has been started.
        return (getStreamConnector() != null) ? streamConnector.getStreamProductTradingList(): null;
    }            
    
    //Release all resource
    public void close()
    {
        // stopStreamConnector runs before the addresses are dropped. Because qsPorts and qsHosts
        // become null, setChannelAddress must be called before startStreamConnector can run again.
        stopStreamConnector();
            
        qsPorts = null;
        qsHosts = null;
        nBranchCode = -1;        
        allExtraProducts = "";
        
        // Only the quote-extra and price-extra lists are cleared here; the chart and advanced
        // lists, the pip and limit-open products and quoteType keep their values.
        quoteExtraProductList.clear();
        priceExtraProductList.clear();
      
    }
    
    private StreamConnector getStreamConnector()
    {
        return this.streamConnector;        
    }
    
    public void setRequestQuoteType(int quoteType)
    {
        this.quoteType = quoteType;
        bQuoteTabSettingChanged = true;
    }
    
    /**
     * null clears the list, an empty list is ignored and leaves the flag unchanged, and a
     * non-empty list replaces the current one with a new FastArrayList built from it.
     */
    public void setChartProduct(ArrayList productList)
    {        
        if (productList == null)
        {
            chartProductList.clear();
            bQuoteTabSettingChanged = true;
        }
        else if (productList.size() != 0)
        {
            this.chartProductList = new FastArrayList(productList);
            bQuoteTabSettingChanged = true;
        }        
    }       
    
    public void addChartProduct(String qsDescription)    
    {
        // The flag is set to whatever addSet returns, so it is overwritten here, not only raised.
        bQuoteTabSettingChanged = this.chartProductList.addSet(qsDescription);        
    }
    
    public void removeChartProduct(String qsDescription)    
    {
        int i = chartProductList.indexOf(qsDescription);
        if (i != -1)
        {
            this.chartProductList.remove(i);
            bQuoteTabSettingChanged = true;
        }
    }
    
    public void setPipCalculaterProduct(String qsDescription)    
    {        
        this.pipCalculaterProduct = qsDescription;
        bQuoteTabSettingChanged = true;
    }  
    
    public void removePipCalculaterProduct()
    {
        this.pipCalculaterProduct = null;
        bQuoteTabSettingChanged = true;
    }
    
    public void setLimitOpenProduct(String qsDescription)    
    {
        this.limitOpenProduct = qsDescription;
        bQuoteTabSettingChanged = true;
    }
    
    public void removeLimitOpenProduct()
    {
        this.limitOpenProduct = null;
        bQuoteTabSettingChanged = true;
    }
    
    public void setQuoteExtraProduct(ArrayList extraProductList, int quoteType)
    {   
        // quoteType is stored even when the list is empty and nothing else changes.
        this.quoteType = quoteType;
        if (extraProductList == null)
        {
            quoteExtraProductList.clear();
            bQuoteTabSettingChanged = true;
        }
        else if (extraProductList.size() != 0)
        {
            this.quoteExtraProductList = new FastArrayList(extraProductList);
            bQuoteTabSettingChanged = true;
        }               
    }
    
    public void editQuoteAdvancedList(String newQSDescription, String oldQSDescription)
    {
        // A null new description means delete: the old one is removed and the flag is raised.
        if (newQSDescription == null)
        {
            quoteAdvancedExtraProductList.remove(oldQSDescription);
            bQuoteTabSettingChanged = true;
            return;
        }
        
        boolean bProductFound = false;
        
        // If oldQSDescription is non-empty, the first equal entry is overwritten in place so it
        // keeps its position; this path leaves the flag unchanged. oldQSDescription must not be
        // null here, because equals is called on it. An empty old description skips the search and
        // goes straight to the add.
        if (!oldQSDescription.equals(""))
            for (int i = 0; i < quoteAdvancedExtraProductList.size(); i++)
                if (quoteAdvancedExtraProductList.get(i).equals(oldQSDescription))
                {
                    quoteAdvancedExtraProductList.set(i, newQSDescription);   //add a new one by replacing the old one
                    bProductFound = true;
                    break;
                }                    
        
        // Reached when nothing was replaced; the flag takes addSet's result, as in
        // addChartProduct.
        if (!bProductFound)
            bQuoteTabSettingChanged = quoteAdvancedExtraProductList.addSet(newQSDescription);   
    }
    
    public void setPriceExtraProduct(ArrayList extraProductList)
    {   
        if (extraProductList == null)
        {
            priceExtraProductList.clear();
            bQuoteTabSettingChanged = true;
        }
        else if (extraProductList.size() != 0)
        {
            this.priceExtraProductList = new FastArrayList(extraProductList);
            bQuoteTabSettingChanged = true;
        }               
    }
    
    public void addPriceExtraProduct(String qsDescription)
    {
        bQuoteTabSettingChanged = this.priceExtraProductList.addSet(qsDescription);        
    }
    
    public void removePriceExtraProduct(String qsDescription)
    {
        int i = priceExtraProductList.indexOf(qsDescription);
        if (i != -1)
        {
            this.priceExtraProductList.remove(i);
            bQuoteTabSettingChanged = true;
        }
    }
    
    public Map getFullQuotePriceUpdateMap()
    {
        // Reads the connector's own map rather than the stored replay map. Like the methods below
        // it, this needs a started connector; otherwise streamConnector is null.
        return streamConnector.getQuotePriceUpdateMap();
    }
    
    public void setEnableAutoReconnect(boolean bEnable)      
    {
        streamConnector.setEnableAutoReconnect(bEnable);
    }
    
    public boolean getEnableAutoReconnect()      
    {
        return streamConnector.getEnableAutoReconnect();
    }
    
    public void speedUp()
    {
        // Sends 300 where the start used 500, and keeps the stored branch code; resetSpeed sends
        // 500 again.
        streamConnector.changeSetting(nBranchCode, null, null, 300L);
    }
    
    public void resetSpeed()
    {
        streamConnector.changeSetting(nBranchCode, null, null, 500L);
    }
}
