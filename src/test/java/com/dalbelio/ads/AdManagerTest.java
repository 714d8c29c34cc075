/*
 * Robolectric tests that drive AdManager the way a game does and check what reaches the game.
 * setUp builds a fresh Activity and AdManager and routes the two show events into got. start()
 * passes a resources map and recording callbacks for ids 3 to 5 to init, then runs the main looper
 * until callback 5 reports the loaded keys. The tests then read got, the content view tree, the
 * default SharedPreferences and the main looper's schedule.
 */
package com.dalbelio.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.ads.MaxAdView;
import com.dalbelio.ads.AdBase.TypeAds;
import com.dalbelio.cppevent.CppEventManager;
import com.dalbelio.iad.IAdsManagerCallback;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    Activity activity;
    AdManager ads;
    /** What each callback id and each event got last. */
    Map<Object, String> got = new HashMap<Object, String>();

    /**
     * Each callback stores only its latest message under id, so a second call with the same id
     * overwrites the first. The ids are Integers for the init callbacks and event names for
     * CppEventManager.
     */
    IAdsManagerCallback record(final Object id) {
        return new IAdsManagerCallback() {
            public void callback(String msg) {
                got.put(id, msg);
            }
        };
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ads = new AdManager();
        // CppEventManager keeps its callbacks in a static map that outlives each test instance, so
        // setUp registers again to point the events at this instance's got. Without it an event
        // would land in an earlier test's map.
        CppEventManager.setEventCallback("event_show_video", record("event_show_video"));
        CppEventManager.setEventCallback("event_show_interstitial", record("event_show_interstitial"));
    }

    Map<String, String> resources(String... keysAndValues) {
        Map<String, String> res = new HashMap<String, String>();
        // Reads the arguments as key, value pairs: ("a", "1", "b", "2") gives {a=1, b=2}; an odd
        // count throws ArrayIndexOutOfBoundsException when reading the last key's value.
        for (int i = 0; i < keysAndValues.length; i += 2) res.put(keysAndValues[i], keysAndValues[i + 1]);
        return res;
    }

    /** init as a game calls it, then idles the main looper until callback 5 has the loaded keys. */
    void start(Map<String, String> res) throws InterruptedException {
        ads.setParam(true, 0);
        Map<Integer, IAdsManagerCallback> callbacks = new HashMap<Integer, IAdsManagerCallback>();
        for (int id = 3; id <= 5; id++) callbacks.put(id, record(id));
        ads.init(activity, res, callbacks);
        // Checked before any looper idle: the assertions require that init alone leaves no video
        // loaded and no points stored.
        assertFalse(ads.hasVideo("applovin_max"));
        assertEquals(0, ads.getPoints("applovin_max"));
        // Stops as soon as callback 5 has answered, or after 100 rounds of 50 ms (about 5 seconds
        // of real time); it does not fail by itself, the caller's assertions do.
        for (int i = 0; i < 100 && !got.containsKey(5); i++) {
            Thread.sleep(50);
            idle();
        }
        // One more idle runs whatever was posted during the last round.
        idle();
    }

    void startAll() throws InterruptedException {
        // All four keys, so the rewarded, interstitial and banner units are all set.
        start(resources("maxRewarderAdUnit", "rew", "maxInterstitialAdUnit", "inter", "maxBannerAdUnit", "ban", "userId", "u1"));
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delay from now to the next task queued on the main looper, both on the uptime clock: a task
     * due at 103000 with uptime 100000 gives 3000.
     */
    long nextTaskInMillis() {
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void startLoadsMaxByReflection() throws InterruptedException {
        startAll();
        // Callback 5 must name applovin_max and all; video is loaded, while hasOffer and hasDebug
        // stay false.
        assertEquals("applovin_max all", got.get(5));
        assertTrue(ads.hasVideo("applovin_max"));
        assertFalse(ads.hasOffer("all"));
        assertFalse(ads.hasDebug("applovin_max"));
    }

    @Test
    public void rewardedVideoStartsAndRewardsThePoint() throws InterruptedException {
        startAll();
        // The second argument comes back unchanged through callback 3 ("25" in, "25" out);
        // callback 4 gets "peak", the video event gets the adapter name, and a video is still
        // available afterwards.
        ads.showVideo("applovin_max", "25");
        idle();
        assertEquals("peak", got.get(4));
        assertEquals("applovin_max", got.get("event_show_video"));
        assertEquals("25", got.get(3));
        assertTrue(ads.hasVideo("applovin_max"));
    }

    @Test
    public void interstitialThroughAllReportsTheAdapterAndReloads() throws InterruptedException {
        startAll();
        assertTrue(ads.hasInterstitial("all"));
        // hasInterstitial turns false at once, while the event, the toast and the reload only show
        // after idle runs the posted work.
        ads.showInterstitial("all");
        assertFalse(ads.hasInterstitial("all"));
        idle();
        assertEquals("MAXImpl", got.get("event_show_interstitial"));
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("Interstitial MAXImpl"));
        assertTrue(ads.hasInterstitial("all"));
    }

    @Test
    public void interstitialThatFailsToLoadIsRetriedEveryThreeSeconds() throws InterruptedException {
        // The active network is saved and then removed through the shadow, so loads fail until it
        // is put back.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // No rewarded or banner unit either: MAXImpl skips those.
        start(resources("maxInterstitialAdUnit", "inter"));
        // After start the next main-looper task is 3000 ms away; idling exactly 3 s runs it, and
        // the next one is again 3000 ms away.
        assertEquals(3000, nextTaskInMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(3000, nextTaskInMillis());
        assertFalse(ads.hasInterstitial("applovin_max"));
        // With nothing loaded, showInterstitial must send no event.
        ads.showInterstitial("all");
        idle();
        assertFalse(got.containsKey("event_show_interstitial"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Once the network is back, the next retry loads the interstitial; video stays unloaded
        // because no rewarded unit was given.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ads.hasInterstitial("applovin_max"));
        assertFalse(ads.hasVideo("applovin_max"));
    }

    @Test
    public void bannerShowsAndHidesAtTheBottomOfTheContentRoot() throws InterruptedException {
        startAll();
        ViewGroup root = activity.findViewById(android.R.id.content);
        // The banner is expected as the last child of android.R.id.content, added hidden (GONE) by
        // init.
        View banner = root.getChildAt(root.getChildCount() - 1);
        assertTrue(banner instanceof MaxAdView);
        assertEquals(View.GONE, banner.getVisibility());
        ads.showBanner("applovin_max", true);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Hiding through "all" must reach the same banner that was shown through "applovin_max".
        ads.showBanner("all", false);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void pointsAreReadAndSpent() throws InterruptedException {
        startAll();
        // Points are read from the default SharedPreferences under the key MAXImpl; commit()
        // writes synchronously, so the next getPoints sees 40, and spendPoints brings it to 0.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("MAXImpl", 40).commit();
        assertEquals(40, ads.getPoints("applovin_max"));
        ads.spendPoints("applovin_max");
        assertEquals(0, ads.getPoints("applovin_max"));
    }

    @Test
    public void multiMediationQuota() {
        ads.multi_mediations_prior.put("presage", ads.new Prior(0.75f, 4));
        ads.multi_mediations_prior.put("heyzap", ads.new Prior(0.25f, 4));
        // Works on multi_mediations_prior directly, without init; the map's own iteration order
        // decides which name is first, so the test reads it rather than assuming presage.
        String first = ads.multi_mediations_prior.keySet().iterator().next();
        String second = first.equals("presage") ? "heyzap" : "presage";
        int firstMax = ads.multi_mediations_prior.get(first).m_max_count;

        assertEquals(first, ads.getNeededNameMediation(TypeAds.RewardedVideo));
        // incMediation answers the count after the increment and the maximum: with a maximum of 4
        // it answers {1:4}, {2:4}, {3:4}, {4:4}.
        for (int i = 1; i <= firstMax; i++)
            assertEquals("{" + i + ":" + firstMax + "}", ads.incMediation(TypeAds.RewardedVideo, first));
        // Once first has reached its video maximum, video moves to second, while interstitials
        // still go to first; a banner type and a name not in the map both answer an empty string.
        assertEquals(second, ads.getNeededNameMediation(TypeAds.RewardedVideo));
        assertEquals(first, ads.getNeededNameMediation(TypeAds.Interstitial));
        assertEquals("", ads.incMediation(TypeAds.Banner_visible, first));
        assertEquals("", ads.incMediation(TypeAds.RewardedVideo, "admob"));

        // After one freeHasMaxPrior video still goes to second; only after second is also counted
        // and freeHasMaxPrior runs again is first's video count back to 0 and first chosen again.
        ads.freeHasMaxPrior();
        assertEquals(second, ads.getNeededNameMediation(TypeAds.RewardedVideo));
        ads.incMediation(TypeAds.RewardedVideo, second);
        ads.freeHasMaxPrior();
        assertEquals(0, ads.multi_mediations_prior.get(first).m_count_video);
        assertEquals(first, ads.getNeededNameMediation(TypeAds.RewardedVideo));
    }
}
