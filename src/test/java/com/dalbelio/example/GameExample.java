/*
 * Runnable example, under Robolectric, of a game calling the ads and in-app modules and printing
 * every call and answer; it asserts nothing, so it passes whatever is printed. It fills the
 * billing catalogue, registers the show events, inits AdManager with ad units and callbacks 3 to
 * 5, and idles the main looper until callback 5 arrives. Then it shows a video, an interstitial
 * and the banner, and reads points. Last it builds an InAppImpl and asks for readiness, prices, an
 * unpaid buy and a consume, idling after each so the store's posted answers print.
 */
package com.dalbelio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.dalbelio.ads.AdManager;
import com.dalbelio.cppevent.CppEventManager;
import com.dalbelio.iad.IAdsManagerCallback;
import com.dalbelio.inappimpl.InAppImpl;
import com.dalbelio.inappsystem.InAppCallback;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's part, under Robolectric: an Activity that starts the ads and the in-app purchases
 * and calls them, printing each call and what came back. An example, not a test.
 * Run it with: mvn -B -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Last message of each numbered ad callback; only callback 5 is read, to end the wait loop.
     */
    final Map<Integer, String> adCallbacks = new HashMap<Integer, String>();

    /**
     * Prints every message; id is null for the show events, which are only printed and not stored.
     */
    IAdsManagerCallback print(final String what, final Integer id) {
        return new IAdsManagerCallback() {
            public void callback(String msg) {
                System.out.println(what + ": " + msg);
                if (id != null) adCallbacks.put(id, msg);
            }
        };
    }

    final InAppCallback printResult = new InAppCallback() {
        public void callback(HashMap<String, Object> result) {
            System.out.println("  in-app callback: " + result);
        }
    };

    /**
     * Runs all tasks already due on the main looper, where the billing stub posts its answers;
     * nothing is printed for an operation until this runs.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void play() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // What the store's console holds
        BillingClient.addProduct("gems_100", "$0.99", 990000, "USD");
        BillingClient.addProduct("gems_500", "$3.99", 3990000, "USD");
        BillingClient.addProduct("noads", "$1.99", 1990000, "USD");

        CppEventManager.setEventCallback("event_show_video", print("event_show_video", null));
        CppEventManager.setEventCallback("event_show_interstitial", print("event_show_interstitial", null));

        AdManager ads = new AdManager();
        ads.setParam(true, 100);
        Map<String, String> resources = new HashMap<String, String>();
        resources.put("maxRewarderAdUnit", "rewarded-unit");
        resources.put("maxInterstitialAdUnit", "interstitial-unit");
        resources.put("maxBannerAdUnit", "banner-unit");
        resources.put("userId", "player-1");
        Map<Integer, IAdsManagerCallback> callbacks = new HashMap<Integer, IAdsManagerCallback>();
        callbacks.put(3, print("callback 3 (reward point)", 3));
        callbacks.put(4, print("callback 4 (video starts)", 4));
        callbacks.put(5, print("callback 5 (loaded keys)", 5));
        System.out.println("AdManager.init");
        ads.init(activity, resources, callbacks);
        // Up to 200 rounds of 50 ms, about 10 seconds of real time, ending as soon as callback 5
        // has answered.
        for (int i = 0; i < 200 && !adCallbacks.containsKey(5); i++) {
            Thread.sleep(50);
            idle();
        }
        idle();

        System.out.println("hasVideo(applovin_max) = " + ads.hasVideo("applovin_max"));
        System.out.println("showVideo(applovin_max, 10)");
        ads.showVideo("applovin_max", "10");
        idle();
        System.out.println("hasInterstitial(all) = " + ads.hasInterstitial("all"));
        System.out.println("showInterstitial(all)");
        ads.showInterstitial("all");
        idle();
        ViewGroup root = activity.findViewById(android.R.id.content);
        // The banner is taken as the last child of the content root, as AdManagerTest checks.
        View banner = root.getChildAt(root.getChildCount() - 1);
        for (boolean visible : new boolean[] {true, false}) {
            ads.showBanner("applovin_max", visible);
            System.out.println("showBanner(applovin_max, " + visible + "): the banner is " + (banner.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }
        System.out.println("getPoints(applovin_max) = " + ads.getPoints("applovin_max"));

        InAppImpl inApp = new InAppImpl(activity, "", 0);
        // Printed before any idle: the store connection is answered on the main looper, so ready
        // is expected to be false here and true after the next idle.
        System.out.println("isInAppEnabled = " + inApp.isInAppEnabled() + ", isInAppReady = " + inApp.isInAppReady());
        idle();
        System.out.println("after setup: isInAppReady = " + inApp.isInAppReady());
        System.out.println("retrievePriceList(gems_100, gems_500, noads, not_in_store)");
        // not_in_store is not in the catalogue, so the store's answer leaves it out; opaques 1, 2
        // and 3 tell the three printed results apart, since each result carries its opaque.
        inApp.retrievePriceList(Arrays.asList("gems_100", "gems_500", "noads", "not_in_store"), 1, printResult);
        idle();
        System.out.println("buyInApp(gems_100): the store answers unpaid");
        // No payNextFlow call comes before it, so the store answers USER_CANCELED.
        inApp.buyInApp("gems_100", 2, printResult);
        idle();
        System.out.println("consumeInApp(gems_100, a receipt that is not JSON)");
        // A receipt that is not JSON; InAppImplTest expects errorMsg "json error" for it.
        inApp.consumeInApp("gems_100", "not json", 3, printResult);
        idle();
    }
}
