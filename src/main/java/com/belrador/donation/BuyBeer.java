/*
 * onCreate reads the saved donation flag, builds the billing client with this activity as the
 * purchase listener, and starts the connection. On success, the product details and the already
 * owned purchases are queried side by side. The button is enabled only after the product is found
 * and only if the user has not donated. Purchases reach handlePurchases both from the
 * owned-purchase query and from onPurchasesUpdated. UI changes driven by billing callbacks are
 * posted with runOnUiThread, and several of those runnables check destroyed before touching views.
 */
package com.belrador.donation;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.spellsdd5.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Donation screen (FragmentRemoveAds, "Remove ads"): buys the in-app product DONATION_SKU through
 * the billing library. Only a purchase returned by the library in the PURCHASED state, once
 * acknowledged, sets the default preference "preference_donate" that hides every ad. Without a
 * store (no connection or no product) it only says so and the user stays as before.
 */
public class BuyBeer extends AppCompatActivity implements PurchasesUpdatedListener, View.OnClickListener {

    private static final String TAG = "BUY_BEER";

    // Id del producto in-app de la donacion
    public static final String DONATION_SKU = "donation";

    private static final String MSG_NOT_AVAILABLE = "Purchases are not available on this device right now. You can go back and try again later.";

    private BillingClient billingClient;
    private SkuDetails skuDonation;

    private TextView txtStatus;
    private Button btnDonate;

    /**
     * Mirrors preference_donate: it is read in onCreate and set by savePurchase. It keeps the
     * button from being enabled and keeps notAvailable from replacing the thank-you text.
     */
    private boolean donate = false;
    /**
     * Set first in onDestroy, so posted runnables that check it skip view updates and the toast
     * once the activity is finishing.
     */
    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_beer);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("Remove ads");

        txtStatus = (TextView) findViewById(R.id.txtStatusBuyBeer);
        btnDonate = (Button) findViewById(R.id.btnDonate);
        btnDonate.setOnClickListener(this);
        // Stays disabled until querySkuDetails finds the product, so a tap cannot start a purchase
        // without product details.
        btnDonate.setEnabled(false);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        donate = sp.getBoolean("preference_donate", false);

        setStatus(donate ? "You already donated, thank you! The ads are disabled." : "Connecting to the store...");

        // enablePendingPurchases lets the library report PENDING purchases, which handlePurchases
        // shows without removing ads; setListener sends purchase results to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // Runs after the views and donate are set, because the connection callbacks read both.
        establishConnection();
    }

    //=======================================================CONEXION
    private void establishConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Connection Established");
                    // Both queries run at once and may finish in either order, since one only sets
                    // up the product and button while the other only handles purchases.
                    querySkuDetails();
                    // Compras ya hechas (por ejemplo sin reconocer) de la tienda
                    queryOwnedPurchases();
                } else {
                    Log.d(TAG, "Billing setup failed: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                    // Nothing here retries the connection, so the screen stays in the
                    // not-available state until it is opened again.
                    notAvailable();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Connection NOT Established");
                // Clearing the cached product makes launchPurchase report not-available instead of
                // starting a flow.
                skuDonation = null;
                notAvailable();
            }
        });
    }

    private void querySkuDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add(DONATION_SKU);
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();

        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                SkuDetails encontrado = null;
                // A non-OK code or a null list leaves encontrado null, which the UI step treats as
                // a missing product.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    for (SkuDetails sku : list) {
                        // Matching by sku id ignores any unrelated entry in the response, and if
                        // several entries match, the last one wins.
                        if (DONATION_SKU.equals(sku.getSku())) {
                            encontrado = sku;
                        }
                    }
                }

                final SkuDetails sku = encontrado;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed) return;
                        if (sku == null) {
                            Log.d(TAG, "Product not found: " + DONATION_SKU);
                            notAvailable();
                            return;
                        }
                        skuDonation = sku;
                        // After a donation the button is not re-enabled, though skuDonation is
                        // still stored.
                        if (!donate) {
                            btnDonate.setText("Donate " + sku.getPrice());
                            btnDonate.setEnabled(true);
                            setStatus("Your donation helps to keep the app alive.");
                        }
                    }
                });
            }
        });
    }

    private void queryOwnedPurchases() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                // Errors are ignored here, so a failed query leaves the screen as it is.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    handlePurchases(list);
                }
            }
        });
    }

    //=======================================================COMPRA
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnDonate) {
            launchPurchase();
        }
    }

    private void launchPurchase() {
        // isReady covers a client that is no longer connected while a product is still cached.
        if (skuDonation == null || !billingClient.isReady()) {
            notAvailable();
            return;
        }

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDonation)
                .build();
        BillingResult result = billingClient.launchBillingFlow(this, flowParams);
        int code = result.getResponseCode();
        // An already owned donation is recovered by querying purchases again, which acknowledges
        // it if needed and records it.
        if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            queryOwnedPurchases();
        } else if (code != BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "launchBillingFlow: " + code + " " + result.getDebugMessage());
            setStatus("The purchase could not be started. Please try again later.");
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        int code = billingResult.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && list != null) {
            handlePurchases(list);
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            queryOwnedPurchases();
        } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Cancelling changes only the status text, and the button stays enabled for another
            // try.
            postStatus("The purchase was cancelled.");
        } else {
            Log.d(TAG, "onPurchasesUpdated: " + code + " " + billingResult.getDebugMessage());
            postStatus("The purchase failed. Please try again later.");
        }
    }

    // Solo una compra PURCHASED de la donacion, reconocida, desactiva la publicidad
    private void handlePurchases(List<Purchase> purchases) {
        for (final Purchase purchase : purchases) {
            // Purchases whose sku list lacks the donation id are skipped, so no other in-app
            // product removes the ads.
            if (purchase.getSkus() == null || !purchase.getSkus().contains(DONATION_SKU))
                continue;

            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Each onCreate reaches this branch again through queryOwnedPurchases, so a
                // purchase whose acknowledge failed gets another attempt on a later visit.
                if (purchase.isAcknowledged()) {
                    donationDone();
                } else {
                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                donationDone();
                            } else {
                                Log.d(TAG, "Acknowledge failed: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                                postStatus("Your purchase could not be confirmed yet. Open this screen again later to finish it.");
                            }
                        }
                    });
                }
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                // A pending purchase only changes the status text and never sets the preference,
                // and any other state is skipped without a message.
                postStatus("Your purchase is pending. The ads will be removed once it is completed.");
            }
        }
    }

    private void donationDone() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read before savePurchase sets donate, so the toast shows only when no donation
                // was recorded before, not when an old purchase is found again.
                boolean yaDonado = donate;
                // Runs even when destroyed is set, so a purchase confirmed after the screen closes
                // is still stored.
                savePurchase();
                btnDonate.setEnabled(false);
                setStatus("Thank you for your donation! The ads are disabled.");
                if (!yaDonado && !destroyed) {
                    Toast.makeText(BuyBeer.this, "Thank you for your donation!", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void savePurchase() {
        donate = true;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("preference_donate", true);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // readers of the default preferences see true immediately.
        edit.apply();
    }

    //=======================================================UI
    private void notAvailable() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                btnDonate.setEnabled(false);
                // A recorded donation keeps its thank-you text, and only the button is disabled.
                if (!donate) {
                    setStatus(MSG_NOT_AVAILABLE);
                }
            }
        });
    }

    /**
     * Posts the text to the UI thread without checking destroyed or donate.
     */
    private void postStatus(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setStatus(status);
            }
        });
    }

    private void setStatus(String status) {
        txtStatus.setText(status);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Set before endConnection so runnables already queued by callbacks skip their view work.
        destroyed = true;
        if (billingClient != null) {
            billingClient.endConnection();
        }
        super.onDestroy();
    }
}
