/*
 * Base class for one ad network. show and has send each TypeAds value to overridable hooks, which
 * by default report nothing available; subclasses override the hooks they support. The name given
 * to the constructor is both the log tag and the SharedPreferences key for a per-network point
 * counter. A rewarded show stores its point string, and __callback_end_video passes that string to
 * the listener with code 3 once the video completes.
 */
package com.dalbelio.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalbelio.iad.IAdsManager;

abstract public class AdBase {
	public static long WAIT_TIME = 30000;
	public static boolean DEBUG = false;
	
	protected String m_bonus; // bonus for video
	
	/**
	 * Rejects null, the empty string and the literal text "null"; an exception during the check
	 * also counts as invalid.
	 */
	public static final boolean valid( final String id ) {
		try {
			if ( id == null || id.isEmpty() || (id.compareTo("null") == 0) )
				return false;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	
	//** Init **
	public enum TypeAds {RewardedVideo,Interstitial,Offer, Banner_visible,Banner_hide, Debug};
	/**
	 * Returns true only when something was shown or, for banners, when a loaded banner exists;
	 * otherwise it returns false so the caller can fall back.
	 */
	public boolean show(TypeAds type, String point) {
		switch (type) {
		case RewardedVideo:
			if (hasVideo()) {
				// Stored before showVideo so the completion callback can report which point earned
				// the reward.
				m_bonus = point;
				showVideo();
				return true;
			}
			break;
		case Interstitial:
			if (hasInterstitial()){
				showInterstitial();
				return true;
			}
			break;
		case Offer:
			if (hasOffer()) {
				showOffer(); 
				return true;
			}
			break;
		// Both banner cases apply the visibility even when no banner has loaded; the return value
		// only says whether one is loaded.
		case Banner_hide:
			setVisibleBanner(false);
			if (hasLoadedBanner()) {
				return true;
			}
			break;
		case Banner_visible:
			setVisibleBanner(true);
			if (hasLoadedBanner()) {
				return true;
			}
			break;
		case Debug:
			if (hasShowingDebug()) {
				showDebug();
				return true;
			}
			break;
		}
		
		return false;
	}
	
	public boolean has(TypeAds type) {
		switch (type) {
		case RewardedVideo: return hasVideo();
		case Interstitial: return hasInterstitial();
		case Offer: return hasOffer();
		case Banner_visible: case Banner_hide: return hasLoadedBanner();
		case Debug: return hasShowingDebug();
		}
		
		return false;
	}
	
	public String getName() {
		return AD_NAME;
	}

	//** Thread **
	public void runAfter(Runnable action) {
		// Runs the action on a new background thread, so the action must not touch views directly.
		Thread thread  = new Thread(action); 
	    thread.start();
	}
	
	//** Timer **
	private TimerElapsed timer = null;
	private String AD_NAME = "";
	public class TimerElapsed {
		Long timer = 0L; 
		
		TimerElapsed() {
			timer = 60000L; // 1 min
		}
		
		TimerElapsed(final Long elapsed) {
			timer=elapsed;
		}
		
		/**
		 * Absolute distance in milliseconds between the current uptime and the stored mark, so
		 * after resstart it counts the time elapsed since that call.
		 */
		long getMillis() {
			return Math.abs(SystemClock.uptimeMillis() - timer);
		}
		
		void resstart() {
			timer = SystemClock.uptimeMillis();
		}
	}
	
	private void resstart() {
		if (timer!=null) timer.resstart();
	}
	
	private long getMillis() {
		if (timer!=null) {
			return timer.getMillis();
		}
		
		return 0;
	}
	
	public boolean tested_ID = false;
	public final Activity 	m_context;
    public IAdsManager 		m_listener;

    public void onStart() {}
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    public void onPause()  {}
	public void onResume() {}
	public void onDestroy(){}
	public boolean onBackPressed() { return false; }
	public void onStop() {}

	/** Banner **/
	public void setVisibleBanner(boolean val) {}
	public boolean hasLoadedBanner() {return false;}
	
	/** Video **/
	public boolean hasVideo() {
		return false;
	}
	
	public void showVideo() {
		
	}
	
	/** Interstitial **/
	public boolean hasInterstitial() {
		return false;
	}
	
	public void showInterstitial() {
		
	}
	
	/** Offer **/
	public boolean hasOffer() {
		return false;
	}
	
	public void showOffer() {
		
	}
	
	/** Debug **/
	public boolean hasShowingDebug() {
		return false;
	}
	public void showDebug() {}
	

	public int getPoints() {
		return getPoints_();
	}
	
	public void spendPoints() {
		spendPoints_();
	}
	
	/**
	 * Called by a subclass when a rewarded video ends; only a completed video notifies the
	 * listener, with code 3 and the stored point.
	 */
	public void __callback_end_video(boolean complete) {
		if (complete) m_listener.notify(3, m_bonus); 
	}
	
	/*** Points ***/
	public void addPoints_(int value) {
        // Points live in default SharedPreferences under the network name; for example, a stored 5
        // plus a value of 3 commits 8. Without a context nothing is stored.
        if (m_context == null) return;
        
        Log.i(AD_NAME,"addPoints "+ value);
		
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(m_context);
		int points = p.getInt(AD_NAME, 0);
		
		SharedPreferences.Editor editor = p.edit();
		editor.putInt(AD_NAME, points+value);
		// commit writes synchronously, so a getPoints_ call right after sees the new total.
		editor.commit();
	}
	
	public int getPoints_() {
        if (m_context == null) return 0;

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(m_context);
		int points = p.getInt(AD_NAME, 0);
		Log.i(AD_NAME, "getPoints "  + points);
		
		return points;
	}
	
	public void spendPoints_() {
        if (m_context == null) return;
        
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(m_context);
		SharedPreferences.Editor editor = p.edit();
		// Spending resets the total to zero rather than subtracting an amount.
		editor.putInt(AD_NAME, 0);
		editor.commit();
	}
	
	/*** Debug ***/
	static public void log(String tag, String mess) {
		// Logs only when the static DEBUG flag is set; log_force logs regardless.
		if (DEBUG) Log.i("AdManager "+tag, mess);
	}
	
	static public void log_force(String tag, String mess) {
		Log.i("AdManager "+tag, mess);
	}
	
	public void log(String mess) {
		if (DEBUG) Log.i("AdManager "+ AD_NAME, mess);
	}
	
	public AdBase(final Activity context,IAdsManager listener, final String adname) {
		m_context = context;
		m_listener = listener;
		AD_NAME = adname;
		timer = null;
	}
	
	/**
	 * With resstart true a TimerElapsed is created; otherwise timer stays null and getMillis
	 * yields 0.
	 */
	public AdBase(final Activity context,IAdsManager listener, final String adname, boolean resstart) {
		m_context = context;
		m_listener = listener;
		AD_NAME = adname;
		if (resstart) 
			timer = new TimerElapsed();
		else
			timer = null;
	}
}
