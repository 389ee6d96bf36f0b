/*
 * Serves as the process-wide Application object that owns the shared managers and wires them
 * together. onCreate stores the static instance and platform info, registers an app-state listener
 * that passes suspend and resume to the current TradeManager, and chains an uncaught-exception
 * handler that flushes the exception log worker before delegating. init runs after onCreate: it
 * loads preferences, server properties and the translation bundle, then sets isInitialized.
 * setTradeMgr attaches connection-state listeners that create the market manager and the exception
 * log worker on login and tear them down on termination. asyncLogoutUser detaches the trade and FE
 * managers and logs out on a background thread.
 */
package com.zalrilio;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.zalrilio.apicore.TradeManager;
import com.zalrilio.conn.ASConnectionState;
import com.zalrilio.conn.ASConnectionStateListener;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.iFXExceptionLogClient.ExceptionLogSender;
import com.zalrilio.iFXExceptionLogClient.ExceptionLogWorker;
import com.zalrilio.model.FXUserInfo;
import com.zalrilio.msg.GMessage;
import com.zalrilio.platform.PlatformInfo;
import com.zalrilio.ui.util.ASConnectionStateHandler;
import com.zalrilio.ui.util.AndroidAPILogger;
import com.zalrilio.ui.util.AppStateListener;
import com.zalrilio.ui.util.AppStateManager;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.MarketControlManager;
import com.zalrilio.ui.util.Preferences;
import com.zalrilio.ui.util.ServerProperties;

import java.io.IOException;

public class AppContext extends Application {

	/** Consts */
	private final static String tag = "AppContext";
	
	/** Static variables */
	private static AppContext instance;
	/**
	 * Static so isHorizon and isTradesquare can read it without an instance; it stays null until
	 * onCreate runs, so those methods depend on onCreate having happened.
	 */
	private static PlatformInfo platformInfo;
	
	/** Objects */
	private FXUserInfo user;
	/**
	 * Replaced on each login or short resume and set to null on suspend or termination by the last
	 * listener added in setTradeMgr; the uncaught-exception handler reads it.
	 */
	private ExceptionLogWorker exceptionLogWorker;
	/**
	 * Null until setTradeMgr is given a manager and again after asyncLogoutUser, which is why the
	 * app-state listener checks for null before forwarding.
	 */
	private TradeManager tradeMgr;
	private AppStateManager appStateMgr;
	
	/** private RS and its related objects */	
	private MarketControlManager marketControlManager;
	private FEControlManager FEControlMgr;
	/**
	 * Built by initResourceBundle; getResourceBundle rebuilds it on demand if init has not run
	 * yet.
	 */
	private RS resourceBundle;		
	private AndroidAPILogger APILogger;
	
	/** Misc.. */
	private Activity activeActivity;
	/**
	 * Set only as the last step of init, so it stays false if any earlier step throws.
	 */
	private boolean isInitialized;

	public AppContext() {
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Keeps the first instance stored; a later onCreate does not replace it.
		if(instance == null)
			instance = this;
		
		platformInfo = new PlatformInfo(this); // obtain platform and version info
				
		appStateMgr = new AppStateManager();
		appStateMgr.getListenerManager().add(new AppStateListener() {
			@Override
			public void onAppSuspended() {
				// Preferences are saved on every suspend, whether or not a TradeManager is set.
				getPreferences().save();
				TradeManager tm = getTradeMgr();
				if(tm != null)
					tm.onAppSuspended();
			}

			@Override
			public void onAppResumed(boolean isSuspendedForLongTime) {
				TradeManager tm = getTradeMgr();
				if(tm != null)
					tm.onAppResumed(isSuspendedForLongTime);
			}
		});
		
		// Captured before being replaced so the new handler can pass the exception on afterwards
		// and keep the default crash behaviour.
		final Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		// setup handler for uncaught exception
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {  
				Log.e(tag, "uncaughtException", ex);
				if(exceptionLogWorker != null) {
					exceptionLogWorker.addNewExceptionLog(ex);
					// Asks the worker to stop after queueing the exception, then waits up to 5000
					// ms for its thread so the log can be sent before the process ends.
					exceptionLogWorker.setStop();
					try {
						exceptionLogWorker.join(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				defaultUEH.uncaughtException(thread, ex);
			}
		});
	}
	
	/**
	 * singleton, in case there are other classes want to use it 
	 * eg. android.content.Context ctx = AppContext.getInstance()
	 * @return the application instance
	 */
	public static AppContext getInstance(){
		return instance;
	}

	/**
	 * Check if AppContext is initialized
	 * @return initialization status
	 */
	public boolean isInitialized() {
		return isInitialized;
	}

	/**
	 * Get platform information
	 * @return PlatformInfo
	 */
	public PlatformInfo getPlatformInfo() {
		return platformInfo;
	}
	
	/**
	 * Get AppStateManager
	 * @return AppStateManager
	 */
	public AppStateManager getAppStateMgr() {
		return appStateMgr;
	}

	/**
	 * Get the active activity
	 * @return Activity
	 */
	public android.app.Activity getActiveActivity() {
		return activeActivity;
	}
	
	/**
	 * Set the active activity
	 * @param activity
	 */
	public void setActiveActivity(android.app.Activity activity) {
		this.activeActivity = activity;
	}

	/**
	 * Initialize preferences, resources, settings, etc 
	 */
	public void init() throws IOException {		
		// Preferences must be ready before initResourceBundle reads the stored language code, and
		// server properties are loaded from the URL taken from the platform info.
		Preferences.getInstance().init(this);
				
		ServerProperties.getInstance().init(getPlatformInfo().getServerPropertiesUrl(), this);				

		initResourceBundle();
		
		FEControlMgr = new FEControlManager();
		
		isInitialized = true;
	}
	
	/**
	 * Initialize resources for translation, etc
	 */
	public void initResourceBundle() {
		// Falls back to "en" when no language code is stored.
		String langCode = getPreferences().get("sLangCode", "en");
		String platform = getPlatformInfo().getPlatformName().toUpperCase();
		
		resourceBundle = new RS(langCode);
		// The upper-cased platform name is tested against prefixes in this order and only the
		// first match sets a flavour flag on the bundle, so at most one flag is set; a name
		// matching none leaves every flag unset.
		if(platform.startsWith("HORIZON")) 
			resourceBundle.setIsHorizon(true);
		else if(platform.startsWith("IMARKETSTRADER")) 
			resourceBundle.setIsCityTrader2(true);
		else if(platform.startsWith("COCUS")) 
			resourceBundle.setIsCocus(true);
		else if(platform.startsWith("WINNER")) 
			resourceBundle.setIsWinnerCap(true);
		else if(platform.startsWith("TRADESQUARE")) 
			resourceBundle.setIsTradeSquare(true);
		else if(platform.startsWith("AYERS")) 
			resourceBundle.setIsAyers(true);
		else if(platform.startsWith("AA")) 
			resourceBundle.setIsAA(true);
		else if(platform.startsWith("HPI")) 
			resourceBundle.setIsHPI(true);
			
		resourceBundle.set(langCode);
	}
	
	/**
	 * Get server properties
	 * @return ServerProperties
	 */
	public static ServerProperties getServerProperties(){
		return ServerProperties.getInstance();
	}
	
	/**
	 * Get preferences
	 * @return Preferences
	 */
	public static Preferences getPreferences(){
		return Preferences.getInstance();
	}

	/**
	 * Get TradeManager
	 */
	public TradeManager getTradeMgr() {
		return tradeMgr;
	}

	/**
	 * Set TradeManager
	 */
	public void setTradeMgr(TradeManager mgr) {
		this.tradeMgr = mgr;
		// Storing null only clears the field; listeners added to an earlier manager are not
		// removed here.
		if(mgr != null) {
			// A new logger is created for each manager set and receives that manager's event log.
			APILogger = new AndroidAPILogger();
			tradeMgr.setEventLogListener(APILogger);
			
			// Three connection-state listeners are added in order: the general handler, the market
			// manager lifecycle, then the exception log worker lifecycle.
			tradeMgr.addASConnectionStateListener(new ASConnectionStateHandler(this));

			tradeMgr.addASConnectionStateListener(new ASConnectionStateListener() {
				@Override public void onSuspended() { marketControlManager.onAppSuspended(); }
				@Override public void onResumed(boolean isSuspendedForLongTime) {marketControlManager.onAppResumed(isSuspendedForLongTime);}
				
				@Override public void onLoggedIn() {
					if(marketControlManager != null)
						Log.e(tag, "onLoggedIn - marketControlManager should be null.");
					
					ServerProperties sp = getServerProperties();
					// The selected index picks matching entries from the parallel host, from-port
					// and to-port arrays, e.g. index 1 uses the second host with the second port
					// pair; the user type passed is 2 for an agent and 1 otherwise.
					final int channelIndex = sp.getSelectedChannelIndex();
					marketControlManager = new MarketControlManager(getResourceBundle());
					marketControlManager.init(sp.getMSHosts()[channelIndex], 
							sp.getMSFromPorts()[channelIndex], sp.getMSToPorts()[channelIndex],60000,
							sp.getDefaultLangCode(), 
							sp.getNewsLangCodes(), 
							AppContext.this.getTradeMgr().getControlManager().getSessionID(),
							AppContext.this.getTradeMgr().getControlManager().getBranchCode(),
							AppContext.this.getTradeMgr().getControlManager().getUserInfo().getIsAgent() ? 2 : 1,
							AppContext.this.getTradeMgr().getControlManager().getUserInfo().getLoginID());
				}
				
				@Override
				public void onTerminated(ASConnectionState prevState,
						Exception exception) {
					// Closing and clearing the reference lets the next onLoggedIn build a fresh
					// manager.
					if(marketControlManager != null) {
						marketControlManager.close();
						marketControlManager = null;
					}
				}
			});
			tradeMgr.addASConnectionStateListener(new ASConnectionStateListener() {
				
				private void startExceptionLogWorker() {
					// The previous worker is told to stop before its reference is replaced.
					stopExceptionLogWorker();
					// The worker sends each log through the sender below, which returns null when
					// no trade manager or user is set or when the request throws, and otherwise
					// returns the reply from sendRequestReply.
					exceptionLogWorker = new ExceptionLogWorker(3000, 
						AppContext.platformInfo.getPlatformName(), 
						AppContext.this.getTradeMgr().getControlManager().getUserInfo().getLoginID(),
						new ExceptionLogSender() {
							@Override
							public GMessage sendExceptionLogToAppserver(GMessage msg) {
								if(AppContext.this.getTradeMgr() != null && AppContext.this.getUserInfo() != null) {
									try {
										return AppContext.this.getTradeMgr().getControlManager().sendRequestReply(msg);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								return null;
							}
						});
					exceptionLogWorker.start();
				}
				
				private void stopExceptionLogWorker() {
					if(exceptionLogWorker != null) {
						// setStop is called without joining the thread, unlike the
						// uncaught-exception handler, so this does not block the caller.
						exceptionLogWorker.setStop();
						exceptionLogWorker = null;
					}
				}
				
				@Override public void onLoggedIn() {
					startExceptionLogWorker();
				}
				@Override public void onSuspended() {
					stopExceptionLogWorker();
				}
				@Override public void onResumed(boolean isSuspendedForLongTime) {
					// After a long suspension no worker is started here; the next one starts on
					// onLoggedIn.
					if(!isSuspendedForLongTime) {
						startExceptionLogWorker();
					}
				}
				@Override public void onTerminated(ASConnectionState prevState, Exception exception) {
					stopExceptionLogWorker();
				}
			});
		}
	}

	/**
	 * Get FEUser
	 */
	public FXUserInfo getUserInfo() {
		return user;
	}
	
	/**
	 * Set FEUser
	 */
	public void setUser(FXUserInfo user) {
		this.user = user;
	}
	
	/**
	 * Logout Fx App
	 */
	public void asyncLogoutUser(){
		// Clearing the user first makes the exception log sender return null instead of sending.
		setUser(null);
		
		// The manager is held in a final local before the field is cleared so the background
		// thread can still log it out.
		final TradeManager tm = getTradeMgr();			
		
		// getFEControlMgr creates a manager if none exists, so the stop calls always have a
		// target.
		FEControlManager fem = getFEControlMgr();
		fem.stopPLCalculateManager();
		fem.stopTimerSecondThread();
			
		setTradeMgr(null);
		setFEControlMgr(null);
		
		final Thread logoutThread = new Thread() {
			@Override
			public void run() {
				try {
					// Any Throwable from the logout is logged and swallowed on this background
					// thread.
					tm.logoutUser();
				}
				catch(Throwable t){
					Log.e(tag, "Logout User", t);
				}
			}			
		};
		logoutThread.start();
		
		// Preferences are saved right after the thread starts, without waiting for the logout to
		// finish.
		getPreferences().save();
	}
	/**
	 * Get the resource bundle
	 * @return Resource bundle
	 */
	public RS getResourceBundle() {
		// Lazily builds the bundle so callers reaching it before init still get one.
		if(resourceBundle == null) {
			initResourceBundle();
		}
		return resourceBundle;
	}
	
	public String t(String ...text) {
		// Forwards one to five arguments to the matching RS overload; zero or more than five
		// arguments give null.
		switch(text.length) {
			case 1: return getResourceBundle().t(text[0]);
			case 2: return getResourceBundle().t(text[0], text[1]);
			case 3: return getResourceBundle().t(text[0], text[1], text[2]);
			case 4: return getResourceBundle().t(text[0], text[1], text[2], text[3]);
			case 5: return getResourceBundle().t(text[0], text[1], text[2], text[3], text[4]);
		}
		return null;
	}
	/**
	 * Return FEControlManager instance
	 */
	public FEControlManager getFEControlMgr() {
		// Also recreates a manager after setFEControlMgr(null) in asyncLogoutUser, so this getter
		// does not return null.
		if(FEControlMgr == null){
			FEControlMgr = new FEControlManager();
		}
		return FEControlMgr;
	}

	public void setFEControlMgr(FEControlManager fEControlMgr) {
		FEControlMgr = fEControlMgr;
	}

	public MarketControlManager getMarketControlManager() {
		return marketControlManager;
	}

	public void setMarketControlManager(MarketControlManager marketControlManager) {
		this.marketControlManager = marketControlManager;
	}
	
	public static boolean isHorizon(){
		// Exact match of the upper-cased name, unlike the prefix test in initResourceBundle, so a
		// name that only begins with this word sets the bundle flag there but gives false here.
		if(platformInfo.getPlatformName().toUpperCase().equals("HORIZON")){
			return true;
		}
		return false;
	}
	
	public static boolean isTradesquare(){
		if(platformInfo.getPlatformName().toUpperCase().equals("TRADESQUARE")){
			return true;
		}
		return false;
	}

	public ExceptionLogWorker getExceptionLogWorker() {
		return exceptionLogWorker;
	}
	
}
