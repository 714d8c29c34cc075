/*
 * Robolectric tests of InAppImpl against the billing stub. setUp fills the static catalogue with
 * items in two currencies, one of them free, and builds InAppImpl on a fresh Activity. record
 * keeps every result in order; since the store answers on the main looper, each helper idles it
 * before reading last(). The tests cover connecting, price lists, buying, consuming and restoring
 * owned purchases.
 */
package com.dalbelio.inappimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.dalbelio.inappsystem.InAppCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppImplTest {
    InAppImpl inApp;
    /**
     * Every callback result in arrival order; last() and deliveredIds() read it, and tests clear
     * it to look at one call alone.
     */
    List<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();
    InAppCallback record = new InAppCallback() {
        public void callback(HashMap<String, Object> result) {
            results.add(result);
        }
    };

    @Before
    public void setUp() {
        BillingClient.addProduct("gems", "1,99 €", 1990000, "EUR");
        // A zero-price item, which sets haveZeroPrice in the price list.
        BillingClient.addProduct("gift", "0 €", 0, "EUR");
        BillingClient.addProduct("coins", "$0.99", 990000, "USD");
        BillingClient.addProduct("noads_pack", "$2.99", 2990000, "USD");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        inApp = new InAppImpl(activity, "", 0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    HashMap<String, Object> last() {
        return results.get(results.size() - 1);
    }

    List<Object> deliveredIds() {
        List<Object> ids = new ArrayList<Object>();
        // A result without inAppId adds null.
        for (HashMap<String, Object> r : results) ids.add(r.get("inAppId"));
        return ids;
    }

    void retrievePrices(String... skus) {
        inApp.retrievePriceList(Arrays.asList(skus), 1, record);
        idle();
    }

    /** Buys sku, paid when paid is set, and answers what the buy callback got. */
    HashMap<String, Object> buy(String sku, boolean paid) {
        // Makes the store pay the next billing flow it starts for an item not yet owned.
        if (paid) BillingClient.payNextFlow();
        // Opaque 7 is used for every buy, so a bought result carries opaque 7L.
        inApp.buyInApp(sku, 7, record);
        idle();
        return last();
    }

    @Test
    public void connectsThenStops() {
        assertTrue(inApp.isInAppEnabled());
        assertFalse(inApp.isInAppReady());
        idle();
        assertTrue(inApp.isInAppReady());
        inApp.onDestroy();
        assertFalse(inApp.isInAppEnabled());
    }

    @Test
    public void pricesOfTheSkusTheStoreHas() {
        // Before the connection answer has run, the request is answered at once with wait true;
        // opaque is stored as a long, so it compares equal to 3L and not to the int 3.
        inApp.retrievePriceList(Arrays.asList("gems"), 3, record);
        assertEquals(true, last().get("wait"));
        assertEquals(3L, last().get("opaque"));

        idle();
        retrievePrices("gems", "missing", "gift");
        // The store's "1,99 €" is expected as "1.99 €", the unknown sku missing is left out, and
        // gift's 0 micros make haveZeroPrice "true".
        assertEquals("{\"gems\":\"1.99 €\",\"gift\":\"0 €\",\"haveZeroPrice\":\"true\"}", last().get("prices"));
        assertEquals(1L, last().get("opaque"));
        retrievePrices("coins");
        assertEquals("{\"coins\":\"$0.99\",\"haveZeroPrice\":\"false\"}", last().get("prices"));
    }

    @Test
    public void buyAndConsume() throws Exception {
        idle();
        retrievePrices("gems");
        // An unpaid flow gives inapp_user_cancelled; coins, whose price was not retrieved here, is
        // expected to give errorMsg "4".
        assertEquals("inapp_user_cancelled", buy("gems", false).get("errorMsg"));
        assertEquals("4", buy("coins", false).get("errorMsg"));

        HashMap<String, Object> bought = buy("gems", true);
        assertEquals(true, bought.get("success"));
        assertEquals("gems", bought.get("inAppId"));
        assertEquals(7L, bought.get("opaque"));
        // The receipt is JSON holding the currency and, in Data, the purchase JSON as a string;
        // its token is a random UUID, so only its presence is checked.
        JSONObject receipt = new JSONObject((String) bought.get("receiptString"));
        assertEquals("EUR", receipt.getString("currency"));
        String token = new JSONObject(receipt.getString("Data")).getString("purchaseToken");
        assertFalse(token.isEmpty());
        // gems is still owned, so the store refuses a second flow and the result is already_owned.
        assertEquals("already_owned", buy("gems", true).get("errorMsg"));

        inApp.consumeInApp("gems", receipt.toString(), 9, record);
        idle();
        assertEquals(true, last().get("success"));
        assertEquals(9L, last().get("opaque"));
        // The first consume removed the token from the store, so a second one is refused as
        // item_not_owned.
        inApp.consumeInApp("gems", receipt.toString(), 9, record);
        idle();
        assertEquals("item_not_owned", last().get("errorMsg"));
        // No idle here: a receipt that cannot be parsed is answered synchronously.
        inApp.consumeInApp("gems", "not json", 9, record);
        assertEquals("json error", last().get("errorMsg"));
    }

    @Test
    public void restoresNoadsFromHistoryAndOwnedOnResume() {
        idle();
        retrievePrices("noads_pack", "coins");
        // Both items end up owned and in the store's history.
        buy("noads_pack", true);
        buy("coins", true);
        inApp.setDefaultBuyInAppCallback(record);

        results.clear();
        // retrievePurchases is expected to deliver noads_pack but not coins, though both are
        // owned.
        inApp.retrievePurchases(0, record);
        idle();
        assertTrue(deliveredIds().contains("noads_pack"));
        assertFalse(deliveredIds().contains("coins"));

        results.clear();
        // No idle: onResume delivers both owned items straight away, through the default buy
        // callback set above.
        inApp.onResume();
        assertTrue(deliveredIds().containsAll(Arrays.asList("noads_pack", "coins")));
    }
}
