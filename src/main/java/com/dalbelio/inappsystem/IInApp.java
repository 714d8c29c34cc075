/*
 * Abstract in-app purchase API that a game drives: lifecycle hooks, two readiness checks, a
 * default callback for buys, and four operations that each take a long opaque and answer through
 * an InAppCallback.
 */
package com.dalbelio.inappsystem;

import java.util.List;

/**
 * What a game holds of the in-app purchases module.
 */
public abstract class IInApp
{
    public abstract void onDestroy();

    public abstract void onResume();

    public abstract boolean isInAppEnabled();

    public abstract boolean isInAppReady();

    public abstract void setDefaultBuyInAppCallback(InAppCallback callback);

    public abstract void retrievePriceList(List<String> consumableList, long opaque, InAppCallback callback);

    public abstract void buyInApp(String consumableId, long opaque, InAppCallback callback);

    public abstract void retrievePurchases(long opaque, InAppCallback callback);

    public abstract void consumeInApp(String id, String receiptString, long opaque, InAppCallback callback);
}
