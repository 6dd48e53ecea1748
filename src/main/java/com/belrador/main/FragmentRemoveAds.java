/*
 * Offers three ways to turn ads off: open a donation screen, watch a rewarded video, or restore an
 * earlier donation. A donation is stored as the boolean "preference_donate" in default
 * SharedPreferences. It is set when Play Billing purchase history holds any in-app record, or when
 * a web service reports a non-zero donation total for one of the device's Google accounts. A
 * watched reward instead stores the current time under two timestamp keys. onCreateView wires the
 * buttons, connects billing and loads a rewarded ad, and shows non-donors a progress overlay until
 * that ad arrives.
 */
package com.belrador.main;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.belrador.donation.BuyBeer;
import com.belrador.utils.AppController;
import com.spellsdd5.R;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRemoveAds extends Fragment implements View.OnClickListener {

    /**
     * Copied from "preference_donate" when the view is created and used only to decide whether the
     * overlay starts visible. Later writes by savePurchase do not update it.
     */
    private boolean donate;

    private static final String DIALOG_TAG = "dialog";
    // Manage Purchases
    private BillingClient billingClient;

    static final int RC_REQUEST = 10001;

    private static final String TAG = "REMOVE_ADS";

    /**
     * Toggled as a pair by setWaitScreen. mScreenWait uses the same R.id.screen_wait view as
     * mProgressBar.
     */
    private View mScreenMain;
    private View mScreenWait;

    public static final String PREFS_NAME = "MyPrefsOrder";

    private static final String DEFAULT_PACKAGE_PREFIX = "com.example";
    private static final String mWebserviceURL = "https://www.donations.example/ws_donate.php";
    /**
     * One non-cancelable dialog is shared by every web-service request. When several accounts each
     * send a request, the first response to arrive dismisses it.
     */
    ProgressDialog pDialog;

    LinearLayout btnRemoveAds;
    LinearLayout btnRemoveAdsReward;
    LinearLayout btnRestorePaymentAds;
    RelativeLayout rlProgressBar;

    private static String AD_UNIT_ID ="ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    ProgressBar mProgressBar;
    private RewardedAd rewardedAd;
    /**
     * Set to true between RewardedAd.load and whichever of its two callbacks fires.
     */
    boolean isLoading;

    public FragmentRemoveAds() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(
                R.layout.layout_remove_ads, container, false);


        btnRemoveAds = (LinearLayout) rootView.findViewById(R.id.btnRemoveAds);
        btnRemoveAds.setOnClickListener(onRemoveAdsButtonClicked());
        rlProgressBar = (RelativeLayout) rootView.findViewById(R.id.progress_bar_removeads);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.screen_wait);
        btnRemoveAdsReward = (LinearLayout) rootView.findViewById(R.id.btnRemoveAdsReward);
        btnRemoveAdsReward.setOnClickListener(this);
        btnRestorePaymentAds = (LinearLayout) rootView.findViewById(R.id.btnRestorePaymentAds);
        btnRestorePaymentAds.setOnClickListener(onRestorePurchaseButtonClicked());
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Please wait while retrieving your purchase...");
        pDialog.setCancelable(false);

        billingClient = BillingClient.newBuilder(getActivity())
                .enablePendingPurchases()
                .setListener((billingResult, list) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                        for (Purchase purchase : list) {
                        }
                    }
                })
                .build();
        // The connection must finish setting up before queryPurchaseHistoryAsync in
        // purchaseRestore can return OK. A restore tapped earlier ends in the no-donations toast.
        establishConnection();

        // check if the developer forgot to change the package name
        if (getActivity().getPackageName().startsWith(DEFAULT_PACKAGE_PREFIX)) {
            // This is thrown during onCreateView, so the screen never appears when the package
            // name begins with "com.example".
            throw new RuntimeException("Please change the sample's package name!");
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to false when the key has never been written, so first-time users see the
        // overlay.
        donate = sp.getBoolean("preference_donate",false);
        // Non-donors wait for the rewarded ad to load
        if (!donate){
            // Only onAdLoaded hides the overlay, so it stays visible if the ad fails to load.
            ShowProgressBar(true);
        }


        // Looked up after the BillingClient is built and before any ad loads. The fields are read
        // only later, by setWaitScreen.
        mScreenWait = rootView.findViewById(R.id.screen_wait);
        mScreenMain = rootView.findViewById(R.id.screen_main);




        // Runs on every view creation, for donors as well, so a rewarded ad is always requested.
        initializeMobileAdsSdk();



        return rootView;
    }


    /**
     * GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
     */
    public void ShowProgressBar(boolean show){
        if (show==true) {
            rlProgressBar.setVisibility(View.VISIBLE);
        } else {
            rlProgressBar.setVisibility(View.GONE);
        }
    }


    /**
     * A setup result other than OK is only logged and not retried. A disconnect calls this method
     * again at once, with no delay or attempt limit.
     */
    void establishConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG,"Connection Established");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG,"Connection NOT Established");
                establishConnection();
            }
        });
    }





    private void initializeMobileAdsSdk() {
        MobileAds.initialize(getActivity(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // You can check the status of different ad units' adapters here if you
                // choose, and take any appropriate action.
            }
        });

        // The load starts right after initialize returns rather than inside
        // onInitializationComplete.
        loadRewardedAd();
    }

    private void loadRewardedAd() {
        // A load starts only while no ad is held, so a loaded ad is reused instead of fetched
        // again.
        if (rewardedAd == null) {
            isLoading = true;
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(getActivity(), AD_UNIT_ID,
                    adRequest, new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            Log.d(TAG, "FAILEDLOAD: "+loadAdError.getMessage());
                            // Nothing here starts another load after a failure, so the reward
                            // button stays inert until the view is created again.
                            rewardedAd = null;
                            isLoading = false;
                        }

                        @Override
                        public void onAdLoaded(RewardedAd rewardedAd) {
                            // The parameter shadows the field, so the qualified this is needed to
                            // store the loaded ad.
                            FragmentRemoveAds.this.rewardedAd = rewardedAd;
                            Log.d(TAG, "onAdLoaded");
                            ShowProgressBar(false);
                            isLoading = false;
                        }
                    });
        }
    }

    /**
     * Before an ad has loaded, a tap on the reward button only writes a log line and the user sees
     * nothing.
     */
    private void showRewardedVideo() {
        if (rewardedAd == null) {
            Log.d("TAG", "The rewarded ad wasn't ready yet.");
            return;
        }

        rewardedAd.show(getActivity(), new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                // Handle the reward.
                Log.d("TAG", "The user earned the reward.");
                // Only the two timestamps are stored here; the two-hour length in the toast is not
                // computed anywhere in this class.
                GuardarRemoveAds();
                Toast.makeText(getActivity(),"Great. You have 2 hours without ads.",Toast.LENGTH_LONG).show();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows mScreenMain and hides mScreenWait before calling updateUi.
     */
    public void showRefreshedUi() {
        setWaitScreen(false);
        updateUi();
    }

    public void alert(int messageId) {
        alert(messageId, null);
    }

    /**
     * When arg is given, the message is formatted with getString(messageId, arg), so the string
     * resource needs a matching placeholder. Calls from any other thread throw instead of showing
     * a dialog.
     */
    public void alert(int messageId, Object arg) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            AlertDialog.Builder bld = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogThemeSetting);
            bld.setNeutralButton("OK", null);
            if (null == arg) {
                bld.setMessage(messageId);
            } else {
                String message = getResources().getString(messageId, arg);
                bld.setMessage(message);
            }
            bld.create().show();
        } else {
            throw new RuntimeException("Dialog could be shown only from the main thread");
        }
    }

    /**
     * true shows the wait view and hides the main one; false does the reverse, so exactly one of
     * the two is visible.
     */
    private void setWaitScreen(boolean set) {
        mScreenMain.setVisibility(set ? View.GONE : View.VISIBLE);
        mScreenWait.setVisibility(set ? View.VISIBLE : View.GONE);
    }

    /**
     * The resource id is also stored as the view's tag so it can be read back from the ImageView,
     * which keeps no id of its own.
     */
    private void setImageResourceWithTestTag(ImageView imageView, int resId) {
        imageView.setImageResource(resId);
        imageView.setTag(Integer.valueOf(resId));
    }

    @Override
    public void onClick(View v) {
        // This fragment is the listener only for btnRemoveAdsReward; the other buttons get their
        // own listener objects.
        int id = v.getId();

        if (id==R.id.btnRemoveAdsReward){
            showRewardedVideo();
        }

    }

    private void updateUi() {
    }

    public void onPurchaseButtonClicked(View arg0) {
    }

    public void onRestorePurchaseButtonClicked(View arg0) {
    }

    public View.OnClickListener onRemoveAdsButtonClicked() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent Activity = new Intent(getActivity(), BuyBeer.class);
                startActivity(Activity);

            }
        };
    }

    public View.OnClickListener onRestorePurchaseButtonClicked() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the billing history query depends on this check. The permission request and
                // account lookup below always run, and getWsDonation checks connectivity again for
                // each account.
                if (checkConnectivity()) {
                    Log.d(TAG,"Click restore purchase");
                    purchaseRestore();
                }else{
                    Toast.makeText(getActivity(), "No connection", Toast.LENGTH_SHORT).show();
                }
                // requestPermissions returns before the user answers, and the account lookup runs
                // straight after. On the first tap it may therefore run without the permission.
                requestPermissions();
                VerificarDonationPorEmail();

            }
        };
    }

    public void purchaseRestore(){
        // "inapp" selects one-time products. Any record of any product counts as a donation, so a
        // history of size 1 or more saves the flag.
        billingClient.queryPurchaseHistoryAsync("inapp", new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    Log.d(TAG,"Purchases: "+list.size());
                    if (list.size()>0) {
                        savePurchase();
                        // Toasts are posted to the main looper through a Handler so they are shown
                        // on the UI thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(),"The purchase was restored. Thank you for your donation.", Toast.LENGTH_LONG).show();
                            }
                        });

                    }else{
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(),"You don't have any donations yet. If it is an error, please contact us.", Toast.LENGTH_LONG).show();
                            }
                        });

                    }
                } else {
                    // Every non-OK response, including one given before the billing connection is
                    // ready, shows the same message as an empty history.
                    Log.d(TAG,"no purchases.");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "You don't have any donations yet. If it is an error, please contact us.", Toast.LENGTH_LONG).show();
                        }
                    });
                    // Handle any other error codes.
                }
            }
        });
    }





    private void requestPermissions(){
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            // The answer goes to the host activity's onRequestPermissionsResult with request code
            // 101.
            ActivityCompat.requestPermissions(getActivity(),new String[] {Manifest.permission.GET_ACCOUNTS},101);
        }
    }

    /**
     * Returns null both when no "com.google" account exists and when the lookup throws, for
     * example without the permission, so the caller needs only a null check.
     */
    private static Account[] getAccount(AccountManager accountManager) {
        try {
            Account[] account = accountManager.getAccountsByType("com.google");
            if (account.length>0){
                return account;
            }
            return null;
        }
        catch (Exception e){
            return null;
        }
    }

    /**
     * Sends one web-service request per account found. Any exception ends the check without
     * notice.
     */
    private void VerificarDonationPorEmail(){
        try {
            AccountManager accountManager = AccountManager.get(getActivity());
            Account[] account = getAccount(accountManager);
            if (account!=null) {
                for (Account ac : account) {
                    String possibleEmail = ac.name;
                    getWsDonation(possibleEmail);
                }
            }
        }catch (Exception e){
            return;
        }
    }


    private void getWsDonation(final String mail){


        // A one-element array lets the anonymous listener write a value, because captured locals
        // must be effectively final.
        final String[] MailDetected = {""};


        if (!checkConnectivity()) {
            Toast.makeText(getActivity(), "Please check your Internet connection", Toast.LENGTH_LONG).show();

        }else {
            pDialog.show();
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                    mWebserviceURL +"?mail="+Uri.encode(mail), null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Expects {"donation":[{"total":...}]} and reads only the first
                                // row. A missing key or empty array throws JSONException and shows
                                // the retry toast. A total of "0" saves nothing, and "3" saves the
                                // donation flag.
                                JSONArray jArry = response.getJSONArray("donation");
                                JSONObject row = (JSONObject) jArry.get(0);
                                String total = row.getString("total");
                                if (Integer.parseInt(total)!=0) {
                                    MailDetected[0]=mail;
                                    savePurchase();

                                }

                                pDialog.dismiss();

                                // The thank-you toast appears only when this response reported a
                                // non-zero total.
                                if (!MailDetected[0].equals("")) {
                                    Toast.makeText(getActivity(), "Thank you for the donation you made with the account: " + MailDetected[0] + ", the ads are disabled.", Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), "Error, try again! ", Toast.LENGTH_LONG).show();
                                pDialog.dismiss();
                            }

                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d("tag", "Error: " + error.getMessage());
                    // hide the progress dialog
                    Toast.makeText(getActivity(), "Error while loading ... ", Toast.LENGTH_SHORT).show();
                    // The dialog is dismissed on errors as well, so a failed request does not
                    // leave it on screen.
                    pDialog.dismiss();
                }
            });

            // Requests go through the app-wide queue held by AppController rather than a queue
            // owned by this fragment.
            AppController.getInstance(getActivity()).addToRequestQueue(jsonObjReq);
        }
    }


    /**
     * apply writes to disk asynchronously. The flag persists across launches, but the donate field
     * of this instance is not updated.
     */
    private void savePurchase(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("preference_donate", true);
        edit.apply();
    }

    private boolean checkConnectivity() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so the null check must come
        // first.
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * Both keys receive the current time, read twice from Calendar, so they can differ by a
     * millisecond. commit writes synchronously on the calling thread, unlike apply in
     * savePurchase.
     */
    private void GuardarRemoveAds(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor edit = sp.edit();
        edit.putLong("CLICK_TIME_REMOVE_ADS", Calendar.getInstance().getTimeInMillis());
        edit.putLong("LAST_TIME_REMOVE_ADS", Calendar.getInstance().getTimeInMillis());
        edit.commit();
    }



}
