/*
 * Loads ad network adapters by reflection and keeps them in a map keyed by network name and in a
 * list in load order, then routes show, has, points, back-press, activity-result and lifecycle
 * calls to them. init stores the activity, resources and callbacks and loads one adapter at once.
 * It then starts a background task that sleeps WAIT_TIME, polls once a second until
 * is_start_init_ads is true, and loads the remaining adapters (mostly on the UI thread) before
 * setting isInit and passing the found names to callback 5. Until isInit is true, every entry
 * point that checks it returns early with false, 0 or nothing. When both the presage and heyzap
 * adapter classes exist, init waits for initMediations, and video and interstitial shows are
 * shared between those networks by per-network quotas held in Prior objects.
 */
package com.dalbelio.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.dalbelio.ads.AdBase.TypeAds;
import com.dalbelio.cppevent.CppEventManager;
import com.dalbelio.iad.IAdsManager;
import com.dalbelio.iad.IAdsManagerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class AdManager extends IAdsManager {
    private static final String TAG = "AdManager";
    
    /**
     * Network keys that callers pass as kei or add_name; ALL and MULTI_MEDIATIONS are selectors
     * for show and has and have no adapter class of their own.
     */
    public static final String ADTOAPP    = "adtoapp";
    public static final String APPODEAL   = "appodeal";
    public static final String TAPJOY     = "tapjoy";
    public static final String APPLOVIN   = "applovin";
    public static final String APPLOVIN_MAX   = "applovin_max";
    public static final String APPLIFIER  = "applifier";
    public static final String APPSPONSOR = "appsponsor";
    public static final String FLYMOB = "flymob";
    public static final String APPNEXT = "appnext";
    public static final String HEYZAP = "heyzap";
    public static final String PEAK = "peak";
    public static final String AMAZONE = "amazone";
    public static final String PRESAGE = "presage";
    public static final String OFFERTORO = "offertoro";
    public static final String ADGATEMEDIA = "adgatemedia";     
    public static final String FYBER = "fyber";    
    public static final String ADMOB = "admob";
    public static final String ALL = "all";
    public static final String MULTI_MEDIATIONS = "all+multi_mediations";
    public static final String IRONSRC = "ironsrc";
    public static final String SURVATA = "survata";
    public static final String OGURY = "oguru";
    public static final String ADINCUBE = "adincube";
    public static final String TABRESEARCH = "tabresearch";
    public static final String ADGEM = "adgem";
    public static final String TAPLIGHT = "taplight";

    public static final String NATIVEX = "nativex";
    

    /**
     * Maps each network key to a simple class name under com.dalbelio.ads. A key with no entry
     * here, such as NATIVEX, can never be loaded and makes findAndInitAds log "not found kei ads".
     */
    static HashMap<String, String> ads_map = new HashMap<String, String>();
    
    static{
      ads_map.put(ADTOAPP   , "AdtoAppImpl");
      ads_map.put(APPODEAL   , "AppodealImpl");
      ads_map.put(TAPJOY   , "TapjoyImpl");
      ads_map.put(APPLOVIN   , "ApplovinImpl");
      ads_map.put(APPLIFIER   , "ApplifierImpl");
      ads_map.put(APPSPONSOR   , "AppSponsorImpl");
      ads_map.put(FLYMOB   , "FlymobImpl");
      ads_map.put(APPNEXT   , "AppnextImpl");
      ads_map.put(HEYZAP   , "HeyzapImpl");
      ads_map.put(PEAK   , "PeakImpl");
      ads_map.put(PRESAGE   , "PresageImpl");
      ads_map.put(AMAZONE   , "AmazonImpl");
      ads_map.put(OFFERTORO   , "OfferToroImpl");
      ads_map.put(ADGATEMEDIA   , "AdGateMediaImpl");
      ads_map.put(FYBER   , "FyberImpl");
      ads_map.put(ADMOB   , "AdmobImpl");
      ads_map.put(IRONSRC   , "IronsrcImpl");
      ads_map.put(SURVATA   , "SurvataImpl");
      ads_map.put(OGURY   , "OguryImpl");
      ads_map.put(ADINCUBE   , "AdinCubeImpl");
      ads_map.put(TABRESEARCH   , "TapresearchImpl");
      ads_map.put(ADGEM   , "AdGemImpl");
      ads_map.put(TAPLIGHT   , "TaplightImpl");
      ads_map.put(APPLOVIN_MAX   , "MAXImpl");      
    }
    
    
    /**
     * When true, quota routing applies only to shows requested with the MULTI_MEDIATIONS name;
     * when false, every video or interstitial show goes through the quotas whatever name it
     * carries.
     */
    private boolean m_force_name_ad = false;
    public void setForceNameAd(boolean val){
      m_force_name_ad = val;
    }
    
    /**
     * Space-separated keys of the adapters that loaded, in load order, e.g. "survata adtoapp
     * applovin", with " all" appended once loading ends.
     */
    private String mFindedLibs = "";
    
    public String getFindedLibs(){
      return mFindedLibs;
    }

    /**
     * m_ads is a HashMap, so its iteration order (used by lifecycle fan-out, has and fallback) is
     * unspecified; m_ads_list keeps load order and drives the ALL path, so the earliest loaded
     * network with an ad wins there.
     */
    Map<String, AdBase> m_ads = new HashMap<String, AdBase>();
    List<AdBase> m_ads_list = new ArrayList<AdBase>();
    void log(String msg){
        AdBase.log(TAG, msg);
    }
    void log_force(String msg){
        AdBase.log_force(TAG, msg);
    }
    /**
     * Writes static fields shared by all adapters; WAIT_TIME is read when InitAds starts, so this
     * must run before init to change that first delay.
     */
    public void setParam(boolean debug, long wait_time){
      AdBase.DEBUG = debug;
      AdBase.WAIT_TIME = wait_time;
    }
    
    /**
     * Only checks that the adapter class can be found, without constructing it; any exception,
     * including ClassNotFoundException, gives false.
     */
    private boolean hasContainsAds(String kei){
      String nameAds = ads_map.get(kei);
      if(null == nameAds || nameAds.length() <= 0) return false;
      try{
          Class c = Class.forName("com.dalbelio.ads."+nameAds);
          if(null != c) return true;
      } catch (Exception e){
      }

      return false;
    }
    
    private boolean asMultiMediations = false;
    private boolean initMM = false;
    /**
     * Result is computed once and cached through initMM: true only when both the presage and
     * heyzap classes are present. init_multi_mediations may later set asMultiMediations to false,
     * and every later call then returns false.
     */
    private boolean hasMultiMediations(){
      if(initMM) return asMultiMediations;
      initMM = true;
      boolean has_presage = hasContainsAds(PRESAGE);
      boolean has_heyzap = hasContainsAds(HEYZAP);

      if(has_heyzap && has_presage) {
        asMultiMediations = true;
      } else {
        asMultiMediations = false;
      }

      log("has multi = " + asMultiMediations);
      
      return asMultiMediations;
    }
    
    /**
     * Adds a separating space only after the first key, so "a" then "b" gives "a b".
     */
    private void addFindedLibs(String kei){
      if(!mFindedLibs.isEmpty()){
        mFindedLibs += " " + kei;
      } else {
        mFindedLibs += kei;        
      }
    }
    
    /**
     * Resolves the key to a class name and delegates; an unknown key is logged and yields false
     * without touching any state.
     */
    private boolean findAndInitAds(String kei){
      String nameAds = ads_map.get(kei);     
      if(null != nameAds && nameAds.length() > 0){
        return findAndInitAds(nameAds, kei);
      } else {
        log_force("not found kei ads " + kei);
        return false;
      }
    }
    
    /**
     * Calls the (Activity, IAdsManager, Map) constructor with mMainActivity, this and mResources,
     * so init must have set those first. On success the adapter is registered in the map under
     * kei_real, appended to the list and to mFindedLibs. Constructor failures arrive wrapped, so
     * the logged message is taken from the cause.
     */
    private boolean findAndInitAds(String name, String kei_real){
      try {
          Class c = Class.forName("com.dalbelio.ads." + name);
          Log.e(TAG, name + " start");
          AdBase ad = (AdBase)(c.getConstructor(new Class[] { Activity.class, IAdsManager.class, Map.class }).newInstance(new Object[] {mMainActivity, this, this.mResources}));
          m_ads.put(kei_real, ad);
          m_ads_list.add(ad);
          addFindedLibs(kei_real);
          Log.e(TAG, name + " end");
          return true;
      } catch (ClassNotFoundException e) {
          if (AdBase.DEBUG) {
              Log.e(TAG, "class " + name + " not found");
          }
      } catch (Exception e) {
          if (AdBase.DEBUG) {
              e.printStackTrace();
          }
          Log.e(TAG, "" + name + " error " + ((e.getCause() != null) ? e.getCause().getMessage() : ""));
      }
      return false;
    }
    
    /**
     * Set by init; mCallbacks is read by notify and at the end of InitAds, so neither may run
     * before init.
     */
    Map<String, String> mResources;
    Activity mMainActivity=null;
    Map<Integer, IAdsManagerCallback> mCallbacks=null;
    /**
     * Becomes true only on the UI thread after every adapter load has been attempted; all guarded
     * entry points test it first.
     */
    volatile Boolean isInit = false;

    @Override
    public void init(Activity activity, Map<String, String> resources, Map<Integer, IAdsManagerCallback> callbacks) 
    {
      // These fields must be stored before any adapter is constructed, because findAndInitAds
      // passes them to each constructor.
      mMainActivity = activity;
      mCallbacks = callbacks;
      mResources = resources;
      
      log("init");
      
      // The survata adapter is built synchronously on the calling thread, before the background
      // wait.
      findAndInitAds(SURVATA);
      
      // In multi-mediation mode the gate is closed, so InitAds keeps polling until initMediations
      // supplies names, priorities and max_count.
      this.is_start_init_ads = !hasMultiMediations();
      
      new InitAds().execute();
      
    }
    
    /**
     * Quota counters per mediation key, filled only by init_multi_mediations; empty outside
     * multi-mediation mode.
     */
    Map<String, Prior> multi_mediations_prior = new HashMap<String, Prior>();
    /**
     * Raw parameters from initMediations: space-separated network names, matching space-separated
     * priorities, and the shared total count.
     */
    String m_param_name, m_param_prior;
    int m_max_count;
    
    /**
     * Tracks how many videos and interstitials a network has shown in the current round against
     * its quota. The quota truncates prior times max_count: 0.75 with 8 gives 6, 0.25 with 5 gives
     * 1 (1.25 truncated).
     */
    class Prior {
      int m_count_video = 0;
      int m_count_inter = 0;
      int m_max_count = 0;
      public Prior(float prior, int max_count) {
          m_max_count = (int)(prior * max_count); 
          log("m_max_count = " + m_max_count);
      }
    }
    
    /**
     * Increments the counter of the given type for the named network and returns it as
     * "{count:max}", e.g. "{3:6}". Other ad types or names with no quota give an empty string.
     */
    public String incMediation(TypeAds type_ad, String ad_name){
      Set<Entry<String, Prior>> e = multi_mediations_prior.entrySet();
      for(Entry<String, Prior> iter : e){
        String t_name = iter.getKey();
        Prior t_prior = iter.getValue();
        
        if(t_name.compareTo(ad_name) == 0){
          if(type_ad == TypeAds.RewardedVideo){
            t_prior.m_count_video++;
            return "{"+ t_prior.m_count_video + ":" + t_prior.m_max_count + "}"; 
          } else
            if(type_ad == TypeAds.Interstitial){
            t_prior.m_count_inter++;
            return "{"+ t_prior.m_count_inter + ":" + t_prior.m_max_count + "}";
          }
          break;
        }
      }
      return "";
    }
    /**
     * Picks which mediation should show next. The first entry in map order is the default and
     * stays the one compared against; a later entry is chosen only when the default has used up
     * its quota and that entry still has room. Example: presage at 6 of 6 and heyzap at 1 of 2
     * gives heyzap; heyzap at 2 of 2 leaves presage. An empty map gives "".
     */
    public String getNeededNameMediation(TypeAds type_ad){
      Set<Entry<String, Prior>> e = multi_mediations_prior.entrySet();
      
      String res = "";
      
      Prior old = null;
      
      for(Entry<String, Prior> iter : e){
        String t_name = iter.getKey();
        Prior t_prior = iter.getValue();
        
        if(null == old) {
          old = t_prior;
          res = t_name;
          continue;
        }
        if(type_ad == TypeAds.RewardedVideo){
          if(old.m_count_video >= old.m_max_count &&
             t_prior.m_count_video < t_prior.m_max_count){
            res = t_name;
            break;
          }
        } else
            if(type_ad == TypeAds.Interstitial){
          if(old.m_count_inter >= old.m_max_count &&
             t_prior.m_count_inter < t_prior.m_max_count){
            res = t_name;
            break;
          }
        }
      }
      return res;
    }
    
    /**
     * Starts a new round for a type once every network has reached its quota for it: all counters
     * of that type go back to 0. Example: with quotas 6 and 2, after 6 presage and 2 heyzap
     * videos, both video counters reset while interstitial counters stay.
     */
    public void freeHasMaxPrior(){
      boolean has_max_prior_video = true;
      boolean has_max_prior_inter = true;
      Set<Entry<String, Prior>> e = multi_mediations_prior.entrySet();
      for(Entry<String, Prior> iter : e){
        Prior t_prior = iter.getValue();
        // Both flags start true, so with an empty map both counters would be reset; the loop then
        // has nothing to reset.
        if(has_max_prior_video)
          if(t_prior.m_count_video < t_prior.m_max_count) has_max_prior_video = false;
        if(has_max_prior_inter)
          if(t_prior.m_count_inter < t_prior.m_max_count) has_max_prior_inter = false;
      }
      
      if(has_max_prior_video) {
        log("free prior video");
      }
      
      if(has_max_prior_inter) {
        log("free prior inter");
      }
      
      if(has_max_prior_video || has_max_prior_inter){
        for(Entry<String, Prior> iter : e){
          Prior t_prior = iter.getValue();
          if(has_max_prior_video){
            t_prior.m_count_video = 0;
          }

          if(has_max_prior_inter){
            t_prior.m_count_inter = 0;
          }
        }
      }
    }
    
    /**
     * Pairs the i-th name with the i-th priority, falling back to "presage heyzap" and "0.75 0.25"
     * when the parameters are empty. Both parameters must be non-null, which holds when
     * initMediations ran after init. Priorities must parse as floats.
     */
    private void init_multi_mediations(){
        log("initMediations");
        String mediations;
        if(m_param_name.length() <= 0){
          mediations = "presage heyzap";
        } else {
          mediations = m_param_name;
        }
        String [] m = mediations.split(" ");
        String prior;
        if(m_param_prior.length() <= 0){
          prior = "0.75 0.25";
        } else {
          prior = m_param_prior;
        }
        
        String [] p = prior.split(" ");
        String am = "";
        String ap = "";
        log("|" + m_param_name + "|");
        log("|" + m_param_prior + "|");
        log("max_count= " + m_max_count);
        int cur_prior = 0;
        for(String i_m: m){
          // More names than priorities stops pairing and turns multi-mediation off for all later
          // show calls through the cached flag.
          if(cur_prior >= p.length) {
            log("err prior_len=" + p.length + " mediation_len="+m.length);
            asMultiMediations = false;
            break;
          }
          
          boolean is_init = false;
          // Only presage and heyzap are loaded here; any other name is skipped but still uses up
          // its priority slot.
          if(i_m.compareTo(PRESAGE) == 0 && findAndInitAds(PRESAGE)) {
            is_init = true;
          } else if(i_m.compareTo(HEYZAP) == 0 && findAndInitAds(HEYZAP)){
            is_init = true;
          }
          
          if(is_init){
            // Uses the max_count given to initMediations, so each network's quota is its share of
            // that total.
            Prior t_p = new Prior(Float.parseFloat(p[cur_prior]), m_max_count);
            multi_mediations_prior.put(i_m, t_p);
            am += " " + i_m;
            // Records the starting "{0:max}" state for the debug toast.
            ap += " " + "{"+ t_p.m_count_video + ":" + t_p.m_max_count + "}";
            log("init " + i_m);
          }
          
          cur_prior++;
        }
        
        // The MULTI_MEDIATIONS key is reported as available only when pairing did not abort.
        if (asMultiMediations)
          addFindedLibs(MULTI_MEDIATIONS);
        showMSG(am + "\n" + ap);
    }
    
    
    /**
     * Stores the mediation parameters and opens the gate that the InitAds poll loop checks once a
     * second; call it after init, which closes the gate in multi-mediation mode.
     */
    @Override
    public void initMediations(String mediations, String prior, int max_count){
      log("initMediations");
      synchronized (is_start_init_ads) {
        m_param_name = mediations;
        m_param_prior = prior;
        m_max_count = max_count;
        is_start_init_ads = true;
      }
    }
    
    /**
     * The first adapter that returns true consumes the back press; an exception in one adapter is
     * printed and the next is tried.
     */
    public boolean onBackPressed() {
        synchronized(isInit){
          if (!isInit)
              return false;
        }
        
        Set<Entry<String, AdBase>> e = m_ads.entrySet();
        for (Entry<String, AdBase> iter : e){
            try {
                boolean res = iter.getValue().onBackPressed();
                if (res)
                    return true;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Lifecycle calls are forwarded to every loaded adapter in map order, each in its own try so
     * one failing adapter does not stop the rest; onResume, onPause, onStop and onDestroy follow
     * the same pattern.
     */
    public void onStart() {
        log("onStart");
        synchronized(isInit){
          if (!isInit)
              return;
        }
        
        Set<Entry<String, AdBase>> e = m_ads.entrySet();
        for (Entry<String, AdBase> iter : e){
            try {
                iter.getValue().onStart();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    public void onResume() {
        log("onResume");
        synchronized(isInit){
          if (!isInit)
              return;
        }

        Set<Entry<String, AdBase>> e = m_ads.entrySet();
        for (Entry<String, AdBase> iter : e){
            try {
                iter.getValue().onResume();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    public void onPause() {
        log("onPause");
        synchronized(isInit){
          if (!isInit)
              return;
        }

        Set<Entry<String, AdBase>> e = m_ads.entrySet();
        for (Entry<String, AdBase> iter : e){
            try {
                iter.getValue().onPause();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    public void onStop() {
        log("onStop");
        synchronized(isInit){
          if (!isInit)
              return;
        }

        Set<Entry<String, AdBase>> e = m_ads.entrySet();
        for (Entry<String, AdBase> iter : e){
            try {
                iter.getValue().onStop();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    public void onDestroy() {
        log("onDestroy");
        synchronized(isInit){
          if (!isInit)
              return;
        }

        Set<Entry<String, AdBase>> e = m_ads.entrySet();
        for (Entry<String, AdBase> iter : e){
            try {
                iter.getValue().onDestroy();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    public void showOffer(String kei) {
        show(TypeAds.Offer, kei);
    }

    public void showInterstitial(String kei) {
        show(TypeAds.Interstitial, kei);
    }

    public void showVideo(String kei, String data) {
        show(TypeAds.RewardedVideo, kei, data);
    }

    /**
     * The visible flag selects between the two banner types, so one show path handles both showing
     * and hiding.
     */
    public void showBanner(String kei, boolean visible) {
        if(visible){
          show(TypeAds.Banner_visible, kei);
        } else {
          show(TypeAds.Banner_hide, kei);
        }
    }
    
    public void showDebug(String kei) {
        show(TypeAds.Debug, kei);
    }

    private void show(TypeAds type_add, String kei) {
        show(type_add, kei, "");
    }
    
    /**
     * Work runs on the UI thread and takes one of three routes: quota-based multi-mediation, ALL
     * (first ready adapter in load order, or every adapter for banners), or a single adapter
     * looked up by exact key.
     */
    private void show(final TypeAds type_ad, final String ad, final String data)
    {
        log("show" + type_ad.toString() + " : " + ad + " : " + data);
        synchronized(isInit){
          if (!isInit)
              return;
        }

        mMainActivity.runOnUiThread(
            new Runnable() {
                public void run() {
                  // Quota routing needs multi-mediation mode, a video or interstitial, and either
                  // forced naming off or the MULTI_MEDIATIONS name.
                  if(hasMultiMediations() && (!m_force_name_ad || ad.compareTo(MULTI_MEDIATIONS) == 0) && (type_ad == TypeAds.RewardedVideo || type_ad == TypeAds.Interstitial)){
                    log("hasMulti");
                    // set when the needed mediation was found but had no ad ready
                    boolean need_fallback = false;

                    String name_neded = getNeededNameMediation(type_ad);
                    log("nameNeeded = " + name_neded);
                    if(name_neded.length() > 0){
                      Set<Entry<String, AdBase>> e = m_ads.entrySet();
                      for (Entry<String, AdBase> iter : e){
                        try {
                          AdBase cur_ad = iter.getValue();
                          String name_cur = iter.getKey();
                          
                          if(name_neded.compareTo(name_cur) == 0){
                            // A ready ad is counted against the quota, reported with "{count:max}"
                            // info and shown; otherwise the fallback below is tried.
                            if(cur_ad.has(type_ad)) {
                              String info = incMediation(type_ad, name_cur);
                              sendEvent(type_ad, name_cur, info);
                              cur_ad.show(type_ad, data);
                            } else {
                              need_fallback = true;
                            }
                            
                            log("nedded show = " + !need_fallback);
                            break;
                          }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                      }
                    }
                    
                    // The fallback shows the first adapter in map order that has an ad of this
                    // type, which may be any loaded network; its info is the quota string plus
                    // "#", or just "#" for a network without a quota.
                    if(need_fallback) {
                      Set<Entry<String, AdBase>> e = m_ads.entrySet();
                      for (Entry<String, AdBase> iter : e){
                        try {
                          AdBase cur_ad = iter.getValue();
                          
                          if(cur_ad.has(type_ad)) {
                            String name_cur = iter.getKey();
                            need_fallback = false;
                            String info = incMediation(type_ad, name_cur) + "#";
                            sendEvent(type_ad, name_cur, info);
                            cur_ad.show(type_ad, data);
                            break;
                          }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                      }
                    }
                    
                    // Counters are checked for a new round unless the fallback also found nothing;
                    // this includes the cases where no network was chosen or the chosen one was
                    // not loaded.
                    if(!need_fallback) {
                      freeHasMaxPrior();
                    }
                  }
                  else
                    if (ad.toLowerCase().compareTo(ALL) == 0) {
                        for (AdBase a : m_ads_list){
                            try {
                                if (isBanner(type_ad) || a.has(type_ad)) {
                                    sendEvent(type_ad, a.getName());
                                    a.show(type_ad, data);
                                    if(!isBanner(type_ad)) break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // The key must match exactly, unlike ALL; an unknown key does nothing.
                        AdBase a = m_ads.get(ad);
                        if (null != a) {
                            try {
                                if (a.has(type_ad))
                                sendEvent(type_ad, ad);
                                a.show(type_ad, data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        });
    }
    
    boolean isBanner(TypeAds type_ad){
      if(type_ad == TypeAds.Banner_visible || type_ad == TypeAds.Banner_hide)
        return true;
      return false;
    }
    
    /**
     * Event names passed to CppEventManager when a video or interstitial is shown.
     */
    private final String EVENT_SHOW_VIDEO = "event_show_video";
    private final String EVENT_SHOW_INTERSTITIAL = "event_show_interstitial";
    
    /**
     * Only video and interstitial shows produce an event and a debug toast; other types are
     * ignored.
     */
    private void sendEvent(TypeAds type_ad, String add_name){
      
      
      if(type_ad == TypeAds.RewardedVideo){
        CppEventManager.processEvent(EVENT_SHOW_VIDEO, add_name, this);
        showMSG("показалось Video " + add_name);
      } else
        if(type_ad == TypeAds.Interstitial){
          CppEventManager.processEvent(EVENT_SHOW_INTERSTITIAL, add_name, this);
          showMSG("показалось Interstitial " + add_name);
        }
    }
    
    /**
     * Same as the two-argument form, with data (the quota info) added to the toast.
     */
    private void sendEvent(TypeAds type_ad, String add_name, String data){
      if(type_ad == TypeAds.RewardedVideo){
        CppEventManager.processEvent(EVENT_SHOW_VIDEO, add_name, this);
        showMSG("показалось Video " + add_name + "\n" + data);
      } else
        if(type_ad == TypeAds.Interstitial){
          CppEventManager.processEvent(EVENT_SHOW_INTERSTITIAL, add_name, this);
          showMSG("показалось Interstitial " + add_name + "\n" + data);
        }
    }
    
    /**
     * Does nothing unless AdBase.DEBUG; posts the toast to the UI thread, so it can be called from
     * any thread.
     */
    private void showMSG(final String str){
        if(!AdBase.DEBUG) return;
        mMainActivity.runOnUiThread(
            new Runnable() {
                public void run() {
                  Toast.makeText(mMainActivity, str, Toast.LENGTH_LONG).show();
                }
            });
    }
    
    /**
     * Returns 0 before init, for an unknown name, or when the adapter throws.
     */
    public int getPoints(String add_name){
        synchronized(isInit){
          if (!isInit)
              return 0;
        }
          int res = 0;
          AdBase a = m_ads.get(add_name);
          if(null != a) {
              try {
                  res = a.getPoints();
              } catch (Exception e){
                  e.printStackTrace();
              }
          }
          return res;
    }
    
    public void spendPoints(String add_name){
        synchronized(isInit){
          if (!isInit)
              return;
        }
          AdBase a = m_ads.get(add_name);
          if(null != a) {
              try {
                  a.spendPoints();
              } catch (Exception e){
                  e.printStackTrace();
              }
          }
    }
    
    /**
     * Looks up the callback registered for this type and passes the message on; types with no
     * callback are ignored.
     */
    public void notify(int type, String msg){
      IAdsManagerCallback res = mCallbacks.get(type);
      if(null != res)
        res.callback(msg);
    }
    
    public boolean hasDebug(String add_name){
        return has(TypeAds.Debug, add_name);
    }
    
    public boolean hasOffer(String add_name){
        return has(TypeAds.Offer, add_name);
    }
    
    public boolean hasInterstitial(String add_name){
        return has(TypeAds.Interstitial, add_name);
    }
    
    public boolean hasVideo(String add_name){
        return has(TypeAds.RewardedVideo, add_name);
    }
    
    /**
     * Always false, whatever the name.
     */
    public boolean hasBanner(String add_name){
        return false;
    }
    
    /**
     * MULTI_MEDIATIONS and ALL are matched case-insensitively and both mean "any loaded adapter
     * has this type"; any other name is looked up by exact key.
     */
    private boolean has(TypeAds what, String add_name){
        synchronized(isInit){
          if (!isInit)
              return false;
        }
          if(add_name.toLowerCase().compareTo(MULTI_MEDIATIONS) == 0){
            for(Entry<String, AdBase> add: m_ads.entrySet()){
              try{
                  if (add.getValue().has(what))
                      return true;
              } catch (Exception e){
                  e.printStackTrace();
              }
            }
          } else
          if(add_name.toLowerCase().compareTo(ALL) == 0){
            for(AdBase add: m_ads_list){
              try{
                        if (add.has(what))
                            return true;
              } catch (Exception e){
                  e.printStackTrace();
              }
            }
          } else {
            AdBase add = m_ads.get(add_name);
            if(null != add) {
                if (add.has(what))
                    return true;
            }
          }
      return false;
    }
    
    /**
     * Forwards activity results to every adapter, each in its own try.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        synchronized(isInit){
          if (!isInit)
              return;
        }

        Set<Entry<String, AdBase>> e = m_ads.entrySet();
        for (Entry<String, AdBase> iter : e){
            try {
                iter.getValue().onActivityResult(requestCode, resultCode, data);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
    
    /**
     * Gate for the second wait phase of InitAds; starts open, is closed by init in multi-mediation
     * mode and reopened by initMediations.
     */
    volatile Boolean is_start_init_ads = true;
    
    /**
     * Runs the delayed, staged adapter loading started by init; its Runnable arguments are not
     * used.
     */
    class InitAds extends AsyncTask<Runnable, Void, Void> {

        @Override
        protected Void doInBackground(Runnable... arg0) {
          log("start init ads wait");
          try {
            // An interrupted sleep is only printed, and loading goes on.
            Thread.sleep(AdBase.WAIT_TIME);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
          
          log("second step");
          try {
            // The flag is checked only after a one-second sleep, so even with the gate already
            // open loading starts at least a second after WAIT_TIME.
            while(true){
              Thread.sleep(1000);
              synchronized(is_start_init_ads){
                if(is_start_init_ads) break;
              }
            }
          } catch (InterruptedException e1) {
              e1.printStackTrace();
          }
          
          log("start init ads");
          
          // These three adapters are constructed on the background thread; all later ones are
          // built on the UI thread.
          findAndInitAds(ADTOAPP);
          
          findAndInitAds(APPODEAL);          
          findAndInitAds(TAPLIGHT);
          
          // doInBackground returns right after posting this, so the task finishes before the
          // remaining adapters load.
          mMainActivity.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
              
              findAndInitAds(OGURY);
              findAndInitAds(TAPJOY);
              findAndInitAds(APPLOVIN);
              findAndInitAds(APPLIFIER);
              findAndInitAds(APPSPONSOR);
              findAndInitAds(FLYMOB);
              
              //основная инициализация
              findAndInitAds(APPNEXT);
              // In multi-mediation mode presage and heyzap are loaded with quotas; otherwise they
              // are loaded as plain adapters when their classes exist.
              if(hasMultiMediations())
                init_multi_mediations();
              else {
                findAndInitAds(PRESAGE);
                findAndInitAds(HEYZAP);
              }
              
              findAndInitAds(AMAZONE);
              findAndInitAds(OFFERTORO);
              findAndInitAds(ADGATEMEDIA);
              findAndInitAds(FYBER);
              // The admob adapter is loaded only on API level 14 or higher.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                findAndInitAds(ADMOB);
              findAndInitAds(IRONSRC);
              
              findAndInitAds(ADINCUBE);
              findAndInitAds(TABRESEARCH);
              findAndInitAds(ADGEM);
              findAndInitAds(APPLOVIN_MAX);
                for(AdBase a: m_ads_list) log(a.getName());
                // Set only after every load attempt, so shows and queries made earlier are ignored
                // rather than reaching a partial set.
                synchronized(isInit){
                  isInit = true;
                }
                
                // Appended with a leading space even when nothing loaded, giving " all" in that
                // case.
                mFindedLibs += " " + ALL;
                
                // Callback type 5 receives the final space-separated list of available keys.
                IAdsManagerCallback cb = mCallbacks.get(5);
                if(null != cb)
                  cb.callback(mFindedLibs);
              
              
            }
          });

          return null;
        }
    }
    
    
}
