/*
 * Restores an earlier donation flag without any user interaction. purchaseRestore builds a Play
 * Billing client and connects. A successful setup starts a query of the in-app purchase history,
 * and a non-empty history sets preference_donate to true in the default shared preferences. A
 * failed setup ends the connection, and so does any history response.
 */
package com.belrador.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Restaura en silencio una donacion hecha antes: si el historial de compras "inapp" trae alguna,
 * marca preference_donate en las preferencias por defecto. No muestra mensajes.
 */
public class helperDonation {

    private static final String TAG = "helperDonation";

    private final Context context;
    private BillingClient billingClient;

    public helperDonation(Context context) {
        // The application context is kept so the asynchronous billing callbacks hold no reference
        // to a caller's Activity.
        this.context = context.getApplicationContext();
    }

    public void purchaseRestore() {
        // A new client is built on every call and stored in the field that queryHistory and the
        // callbacks use.
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    // Purchase updates are ignored, since no purchase flow is started from this
                    // class.
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                        // aca no se compra nada
                    }
                })
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The history query needs a connected client, so it only starts after setup
                    // reports OK.
                    queryHistory();
                } else {
                    Log.d(TAG, "Billing setup: " + billingResult.getResponseCode());
                    billingClient.endConnection();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Billing service disconnected");
            }
        });
    }

    private void queryHistory() {
        billingClient.queryPurchaseHistoryAsync("inapp", new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                // Any record counts and products are not checked, so one earlier in-app purchase
                // is enough to set the flag.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && list != null && list.size() > 0) {
                    Log.d(TAG, "Purchases: " + list.size());
                    savePurchase();
                }
                billingClient.endConnection();
            }
        });
    }

    private void savePurchase() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("preference_donate", true);
        // apply writes in the background. The flag is only ever set to true here and is never
        // cleared.
        edit.apply();
    }
}
