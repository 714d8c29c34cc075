/*
 * Connects the app to Google Play Billing and exposes price lookup, buying, restoring and
 * consuming through IInApp, with every result delivered to an InAppCallback as a HashMap. The
 * constructor builds the BillingClient and starts an asynchronous connection.
 * billingClientStateListener then sets mReady, which gates onResume and retrievePriceList.
 * retrievePriceList fills dictSkuDetails, which buyInApp needs to launch a purchase and getReceipt
 * reads for the currency. Purchases from the buy flow, the Play cache or the history all pass
 * through handlePurchase, which reports to the pending buy callback or to the default one.
 * buy_callback and buy_opaque hold a single buy, so only one buy can be tracked at a time.
 */
package com.dalbelio.inappimpl;

import android.app.Activity;
import android.os.Handler;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dalbelio.inappsystem.IInApp;
import com.dalbelio.inappsystem.InAppCallback;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppImpl extends IInApp
{
    Activity mActivity;
    private BillingClient mBillingClient;
    /**
     * True once the constructor has built the client and started connecting without an exception,
     * and false again after onDestroy; it says nothing about whether the connection succeeded,
     * which mReady tracks.
     */
    private boolean mAvailable = false;
    /**
     * Written only by billingClientStateListener: true after an OK setup and false after a
     * disconnect.
     */
    private boolean mReady = false;

    /**
     * Maps each sku to the SkuDetails from the latest price response; buyInApp can only buy ids
     * found here, and getReceipt reads the currency from it.
     */
    HashMap<String, SkuDetails> dictSkuDetails = new HashMap<String, SkuDetails>();

    /**
     * Callback of the one buy in flight; a second buyInApp overwrites it and buy_opaque, and it is
     * cleared after an error report or in handlePurchase, so it is answered at most once.
     */
    InAppCallback buy_callback;
    long buy_opaque = 0;
    /**
     * Receives PURCHASED results that arrive when no buy is in flight, such as ones restored from
     * the cache or history; these maps carry no "opaque" key.
     */
    InAppCallback defaultBuyCallback;

    /**
     * Ensures the delayed cache query after a successful price list is scheduled once per
     * instance.
     */
    boolean queryPurchases = false;

    public InAppImpl(Activity activity, String consumables, int mode)
    {
        Log("InAppImpl");

        try
        {
            mActivity = activity;

            // Java runs field initializers before the constructor body, so
            // purchasesUpdatedListener and billingClientStateListener are already set when they
            // are passed here.
            mBillingClient = BillingClient.newBuilder(mActivity)
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener).build();

            // Start setup. This is asynchronous and the specified listener will be called  once setup completes.
            mBillingClient.startConnection(billingClientStateListener);

            // Set only after startConnection returns, so an exception while building or connecting
            // leaves it false and isInAppEnabled reports false.
            mAvailable = true;
            queryPurchases = false;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult)
        {
            int responseCode = billingResult.getResponseCode();
            Log("onBillingSetupFinished responseCode = " + responseCode);
            Log("onBillingSetupFinished responseDesc = " + billingResult.getDebugMessage());

            // Any other setup code leaves mReady as it was (false at start), so price requests
            // keep going to doWait.
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                // The billing client is ready. You can query purchases here.
                Log("The billing client is ready. You can query purchases here.");
                mReady = true;
            }
        }
        @Override
        public void onBillingServiceDisconnected() {
            Log("onBillingServiceDisconnected");
            mReady = false;

        }
    };

    PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener()
    {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list)
        {
            int responseCode = billingResult.getResponseCode();
            Log("onPurchasesUpdated responseCode = " + responseCode);
            Log("onPurchasesUpdated responseDesc = " + billingResult.getDebugMessage());
            // OK with an empty list is reported to the pending buy as DEVELOPER_ERROR; OK with a
            // null list, and error codes other than USER_CANCELED, produce no callback from this
            // listener.
            if (responseCode == BillingClient.BillingResponseCode.OK && list != null){
                if (list.size() > 0) {
                    for (Purchase purchase : list) {
                        // Each purchase is handled on its own, and handlePurchase clears
                        // buy_callback, so only the first purchase in the list (whatever its
                        // state) can reach the buy's callback; later PURCHASED ones go to
                        // defaultBuyCallback.
                        handlePurchase(purchase);
                    }
                }
                else{
                    handlePurchaseError(BillingClient.BillingResponseCode.DEVELOPER_ERROR);
                }
            }
            else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                handlePurchaseError(responseCode);
            }
        }

    };
    @Override
    public void onDestroy()
    {
        Log("onDestroy");
        // Only the flag changes; the client and mReady are left as they are.
        mAvailable = false;
    }

    @Override
    public void onResume()
    {
        Log("onResume");

        // The cache query needs a connected client, so resumes before a successful setup skip it.
        if(mReady == false) return;

        // Rechecking on each resume lets purchases finished while the app was paused reach a
        // callback.
        queryPurchasesCache();
    }

    @Override
    public boolean isInAppEnabled()
    {
        Log("isInAppEnabled: " + this.mAvailable);
        return this.mAvailable;
    }

    @Override
    public boolean isInAppReady()
    {
        Log("isInAppReady: " + this.mReady);
        return mReady;
    }

    // Logging is disabled
    private final void Log(String s)
    {
    }

    /**
     * Returns true when s contains any digit 1 to 9, so "$0.99" passes through its "9", while
     * "0,00" or a string with no digits returns false.
     */
    private boolean validInApp(String s)
    {
        //Check if the string contains a non-zero digit ( means correct)
        for(int i =1; i <=9; i++)
        {
            if(s.contains(String.valueOf(i)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports a failed buy to buy_callback only, and does nothing when no buy is in flight.
     * errorMsg is the numeric code as text (ITEM_UNAVAILABLE from buyInApp arrives as its
     * integer), except ITEM_ALREADY_OWNED and USER_CANCELED, which get fixed strings.
     */
    void handlePurchaseError(int responseCode)
    {

        Log("handlePurchaseError>>");
        Log("handlePurchaseError responseCode = " + responseCode);
        if (buy_callback == null){
            Log("buy_callback is null");
            Log("handlePurchaseError<<");
            return;
        }
        //Prepare callback
        String errorMsg = "" + responseCode;
        if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            errorMsg = "already_owned";
        }
        else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED){
            errorMsg = "inapp_user_cancelled";
        }

        // Uses the same keys as a successful purchase, with an empty receipt and id, so callers
        // read one map shape.
        HashMap<String, Object> hash_result = new HashMap<String, Object>();

        hash_result.put("receiptString", "");
        hash_result.put("success", false);
        hash_result.put("errorMsg", errorMsg);
        hash_result.put("inAppId", "");
        hash_result.put("opaque", buy_opaque);
        buy_callback.callback(hash_result);
        // Cleared so later purchase events go to the default callback instead of repeating to this
        // caller.
        buy_callback = null;
        Log("handlePurchaseError<<");
    }
    /**
     * Only the PURCHASED state produces a callback; PENDING and other states are only logged, yet
     * still clear buy_callback at the end.
     */
    void handlePurchase(Purchase purchase)
    {
        Log("handle purchases>>");
        Log("purchase = " + purchase.toString());
        Log("signature = " + purchase.getSignature());
        Log("______________________");
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Log("PurchaseState.PURCHASED");
            //Prepare callback object
            HashMap<String, Object> hash_result = new HashMap<String, Object>();
            // The receipt is the JSON built by getReceipt, which consumeInApp later parses for the
            // purchase token.
            hash_result.put("receiptString", getReceipt(purchase));
            hash_result.put("success", true);
            hash_result.put("errorMsg", "");
            hash_result.put("inAppId", purchase.getSku());

            //If a buy is in progress, report to its callback with its opaque,
            //otherwise report to the default callback without opaque
            InAppCallback temp = buy_callback;
            if (temp == null)
            {
                Log("buyInApp_callback is null");
                temp = defaultBuyCallback;
                if (temp == null)
                {
                    Log("default buyInApp_callback is null");
                    return;//in this case we don't have callback to this instance, nor we have a default callback
                }
            }
            else
            {
                // The opaque goes only into maps sent to the buy's callback, letting that caller
                // match the result to its own request.
                hash_result.put("opaque", buy_opaque);
            }

            temp.callback(hash_result);
        }
        else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // purchase is pending
            Log("PurchaseState.PENDING");
        }
        else {
            Log("PurchaseState.UNSPECIFIED_STATE");
        }
        this.buy_callback = null;

        Log("handle purchases<<");
    }

    @Override
    public void setDefaultBuyInAppCallback(InAppCallback callback)
    {
        defaultBuyCallback = callback;
    }

    /**
     * Holds the opaque and callback of the latest price request; a newer call replaces it, and the
     * asynchronous response reads this field when it arrives, so it answers the latest request.
     */
    OperationInfo info_retrievePriceList;
    @Override
    public void retrievePriceList(List<String> consumableList, long opaque, InAppCallback callback){
        Log("**********************");
        Log("retrievePriceList>");
        info_retrievePriceList = new OperationInfo(opaque, callback);
        //Check if purchases are ready
        if (!mReady) {
            Log("retrievePriceList : not ready: return");
            info_retrievePriceList.doWait();
            return;
        }
        //Ok
        dictSkuDetails.clear();
        for ( String productId : consumableList) {
        }
        Log("------------------------");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // Only in-app products are queried, and the response loop also skips any other type.
        params.setSkusList(consumableList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
            new SkuDetailsResponseListener() {
                // Each request gets a new listener and therefore its own buffer.
                private final StringBuffer resultBuf = new StringBuffer("");

                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
                {
                    int responseCode = billingResult.getResponseCode();
                    Log("onSkuDetailsResponse responseCode = " + responseCode);
                    Log("onSkuDetailsResponse responseDesc = " + billingResult.getDebugMessage());
                    // Process the result.
                    if (skuDetailsList == null) {
                        Log("Sku list is null");
                    }
                    resultBuf.append("{");

                    // A non-OK code or a null list sends the request to doWait, and no prices map
                    // is returned.
                    if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null)
                    {
                        boolean first = true;
                        boolean haveZeroPrice = false;
                        for (SkuDetails skuDetails : skuDetailsList)
                        {
                            if (skuDetails.getType().compareTo(BillingClient.SkuType.INAPP) != 0) continue;
                            String sku = skuDetails.getSku();
                            String price = skuDetails.getPrice();
                            if (price != null && price.length() > 0 && validInApp(price))
                            {

                            }
                            else
                            {
                                Log("price error");
                            }

                            //Convert decimalpoint from comma to dot for price
                            price = price.replace(',', '.');
                            // A zero micros amount sets haveZeroPrice for the whole response.
                            if (skuDetails.getPriceAmountMicros() == 0)
                            {
                                Log("haveZeroPrice is true");
                                haveZeroPrice = true;
                            }
                            Log("getPriceAmountMicros: " + skuDetails.getPriceAmountMicros());
                            Log("skuDetails.getSubscriptionPeriod " + skuDetails.getSubscriptionPeriod() );

                            if (!first){
                                resultBuf.append(",");
                            }
                            Log(sku + " : " + price);
                            // Builds a JSON object, e.g. skus "coins" at "1,99 €" and "gems" at
                            // "0,99 €" give {"coins":"1.99 €","gems":"0.99
                            // €","haveZeroPrice":"false"}.
                            resultBuf.append("\"" + sku + "\":\"" + price + "\"");
                            dictSkuDetails.put(sku, skuDetails);
                            first = false;

                        }
                        // The comma before haveZeroPrice is added only when at least one sku was
                        // written, so an empty list gives {"haveZeroPrice":"false"}.
                        if (!first){
                            resultBuf.append(",");
                        }
                        // haveZeroPrice is written as a quoted string "true" or "false", not as a
                        // JSON boolean.
                        resultBuf.append("\"haveZeroPrice\":\"" + haveZeroPrice + "\"");
                        resultBuf.append("}");
                        HashMap<String, Object> hash_result = new HashMap<String, Object>();
                        hash_result.put("prices", resultBuf.toString());
                        Log(resultBuf.toString());

                        info_retrievePriceList.doCallback(hash_result);

                        // After the first successful price list, a cache query runs 5000 ms later
                        // on the main looper, so cached purchases can find SkuDetails for their
                        // currency in getReceipt.
                        if(queryPurchases == false)
                        {
                            queryPurchases = true;
                            Handler delayedExecutionHandler = new Handler(mActivity.getMainLooper());
                            delayedExecutionHandler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    queryPurchasesCache();

                                }
                            }, 5000);
                        }
                        return;

                    }
                    else {
                        Log("do wait");
                        info_retrievePriceList.doWait();
                    }
                }
            });
    }


    @Override
    public void buyInApp(String consumableId, long opaque, InAppCallback callback)
    {
        Log("buyInApp>>");
        Log("buyInApp : name= " + consumableId);

        // Stored before launching, because the outcome arrives later on purchasesUpdatedListener,
        // which reads these fields.
        this.buy_opaque = opaque;
        this.buy_callback = callback;

        //The map is updated with sku(id) and SkuDeatils after the inApp prices were requested
        if(dictSkuDetails.containsKey(consumableId))
        {
            Log("item available");
            SkuDetails skuDetails = dictSkuDetails.get(consumableId);

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

            // OK here only means the flow started; the result comes through
            // purchasesUpdatedListener, while a non-OK code is reported at once and clears
            // buy_callback.
            BillingResult billingResult = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);

            int responseCode = billingResult.getResponseCode();
            if(responseCode != BillingClient.BillingResponseCode.OK){
                this.handlePurchaseError(responseCode);
            }
        }
        else{
            Log("item not available");
            this.handlePurchaseError(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);

        }
        Log("buyInApp<<");
    }

    long retrieve_opaque = 0;
    InAppCallback retrieve_callback;
    @Override
    public void retrievePurchases(long opaque, InAppCallback callback)
    {
        this.retrieve_opaque = opaque;
        this.retrieve_callback = callback;

        queryHistoryPurchases();
    }

    /**
     * Synchronous cache query: on OK each cached in-app purchase goes through handlePurchase, and
     * on any other code it falls back to the asynchronous history query. It runs from onResume and
     * from the delayed task in retrievePriceList.
     */
    void queryPurchasesCache()
    {
        Log("queryPurchasesCache");

        //Get purchases from Google Play cache
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        Log("queryPurchases mResponseCode =" + purchasesResult.getResponseCode());
        if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchasesResult.getPurchasesList()) {
                handlePurchase(purchase);
            }
        }
        else{
            queryHistoryPurchases();
        }
    }

    /**
     * Asks Play for the in-app purchase history; records are handled later on the listener's
     * callback, not before this method returns.
     */
    void queryHistoryPurchases()
    {
        Log("queryHistoryPurchases>>");
        //Request history of purchases
        PurchaseHistoryResponseListener purchaseHistoryResponseListener =   new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesHistoryList) {

                Log("onPurchaseHistoryResponse>>");
                int responseCode = billingResult.getResponseCode();
                Log("onPurchaseHistoryResponse responseCode = " + responseCode);
                Log("onPurchaseHistoryResponse responseDesc = " + billingResult.getDebugMessage());

                if (responseCode == BillingClient.BillingResponseCode.OK && purchasesHistoryList != null) {
                    for (PurchaseHistoryRecord purchaseHistoryRecord : purchasesHistoryList) {
                        Log(purchaseHistoryRecord.getSku());
                        Log(purchaseHistoryRecord.getOriginalJson());
                        Log(purchaseHistoryRecord.getSignature());
                        try {
                            //Only the "noads" items are restored from history
                            if (purchaseHistoryRecord.getSku().contains("noads") == true) {
                                // The record's JSON and signature are rebuilt into a Purchase so
                                // that handlePurchase and getReceipt treat it like a live
                                // purchase; a JSONException is caught per record, so one bad
                                // record does not stop the rest.
                                Purchase newPurchase = new Purchase(purchaseHistoryRecord.getOriginalJson(), purchaseHistoryRecord.getSignature());
                                handlePurchase(newPurchase);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                else{
                    Log("onPurchaseHistoryResponse error");
                }
                Log("onPurchaseHistoryResponse<<");
            }
        };
        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, purchaseHistoryResponseListener);

    }

    ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String outToken) {
            int responseCode = billingResult.getResponseCode();
            Log("onConsumeResponse responseCode = " + responseCode);
            Log("onConsumeResponse responseDesc = " + billingResult.getDebugMessage());
            Log(" outToken = " + outToken);
        }
    };

    /**
     * Expects receiptString in getReceipt's format, an object whose "Data" string is the purchase
     * JSON holding "purchaseToken", e.g. {"Data":"{\"purchaseToken\":\"t\"}"} gives token "t". A
     * parse failure answers at once with "json error", and nothing is consumed.
     */
    @Override
    public void consumeInApp(String id, String receiptString, long opaque, InAppCallback callback)
    {
        Log("consumeInApp>>");
        Log(receiptString);
        String token = "";
        try
        {
            JSONObject box = new JSONObject(receiptString);
            String Data = box.getString("Data");
            JSONObject purchase_data = new JSONObject(Data);
            token = purchase_data.getString("purchaseToken");
        }
        catch(Exception ex)
        {
            Log("json error");
            ex.printStackTrace();
            HashMap<String, Object> hash_result = new HashMap<String, Object>();
            hash_result.put("success", false);
            hash_result.put("errorMsg", "json error");
            hash_result.put("opaque", opaque);
            callback.callback(hash_result);
            return;
        }

        Log("consume " + token);

        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                int responseCode = billingResult.getResponseCode();
                Log("onConsumeResponse responseCode = " + responseCode);
                Log("onConsumeResponse responseDesc = " + billingResult.getDebugMessage());
                Log(" outToken = " + outToken);
                // OK reports success with an empty errorMsg; otherwise errorMsg is the debug
                // message, except ITEM_NOT_OWNED, which gets the fixed "item_not_owned".
                boolean success = true;
                String error = "";
                if(responseCode != BillingClient.BillingResponseCode.OK){
                    success = false;
                    error = billingResult.getDebugMessage();
                }
                HashMap<String, Object> hash_result = new HashMap<String, Object>();
                hash_result.put("success", success);
                if (BillingClient.BillingResponseCode.ITEM_NOT_OWNED == responseCode)
                {
                    hash_result.put("errorMsg", "item_not_owned");
                }
                else
                {
                    hash_result.put("errorMsg", error);
                }
                // The opaque and callback come from this call's parameters, so overlapping
                // consumes each answer their own caller, unlike the single-slot buy state.
                hash_result.put("opaque", opaque);
                callback.callback(hash_result);
            }
        };
        mBillingClient.consumeAsync(consumeParams, listener );

        Log("consumeInApp<<");
    }

    /**
     * Builds the receipt JSON with Data (purchase JSON), Sig, buy_data (purchase time in
     * milliseconds since the epoch) and currency, which is added only when dictSkuDetails already
     * holds the sku. A cached purchase handled before any price list therefore has no currency.
     */
    private String getReceipt(Purchase purchase)
    {
        JSONObject result = new JSONObject();
        try {
            result.put("Data", purchase.getOriginalJson().toString());
            result.put("Sig", purchase.getSignature().toString());
            result.put("buy_data", purchase.getPurchaseTime());
            Log("------------------");
            Log(purchase.getOriginalJson().toString());
            Log(purchase.getSignature().toString());
            String sku = purchase.getSku();
            if (dictSkuDetails.containsKey(sku))
            {
                String priceCurrency = dictSkuDetails.get(sku).getPriceCurrencyCode();
                Log("getReceipt: " + sku + "  " + priceCurrency);
                result.put("currency", priceCurrency);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            // On a JSON failure the receipt is the token followed by the time, which is not JSON,
            // so consumeInApp answers "json error" for it.
            String receipt = purchase.getPurchaseToken() + purchase.getPurchaseTime();
            return receipt;
        }
        return result.toString();
    }
}
