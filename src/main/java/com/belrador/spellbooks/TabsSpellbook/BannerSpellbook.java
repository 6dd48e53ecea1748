/*
 * Manages an AdMob banner inside a container view. initAds adds a new AdView to the container and
 * decides, from the "preference_donate" flag, the time window checked by checkTimeRemoveAds and
 * the network state, whether ads run; otherwise the container is hidden. When they run, loading
 * waits for the container's first layout so its width is known, and getAdSize turns that width
 * into an anchored adaptive size. The ad listener shows the container on load and hides it on
 * failure. timeRemoveAds is written by checkTimeRemoveAds and read by initAds and the layout
 * callback.
 */
package com.belrador.spellbooks.TabsSpellbook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.spellsdd5.R;

import java.util.Calendar;

public class BannerSpellbook {

    private String TAG;
    private String AD_UNIT_ID;

    private Activity mActivity;

    private AdView adView;

    public LinearLayout adContainerView=null;

    /**
     * The global layout listener is never removed and fires on every layout pass, so this flag
     * limits loading to the first pass.
     */
    private boolean initialLayoutComplete=false;

    boolean timeRemoveAds=false;
    private boolean donate=false;

    public BannerSpellbook(Activity activity,String adUnitID,String TAG) {
        mActivity =activity;
        this.AD_UNIT_ID = adUnitID;
        this.TAG = TAG;
    }

    /**
     * The view must contain linlay_banner_ads; each call adds one more AdView to that container.
     */
    public void initAds(View view){

        adContainerView = view.findViewById(R.id.linlay_banner_ads);
        adView = new AdView(mActivity);
        adContainerView.addView(adView);

        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        donate = sharedpreferences.getBoolean("preference_donate", false);

        // Must run before the test below, which reads the timeRemoveAds field this call sets.
        checkTimeRemoveAds();

        if (!donate && !timeRemoveAds) {

            // Offline, the container is hidden and the method returns before any listener is
            // attached, so no ad is requested.
            if(!checkConnectivity()) {
                adContainerView.setVisibility(View.GONE);
                return;
            }

            adContainerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Gets called after layout has been done but before display.
                    // We can get views size here.
                    if (!initialLayoutComplete) {
                        initialLayoutComplete = true;

                        // Load an ad into the AdMob banner view.
                        if (!donate && !timeRemoveAds)
                            loadBanner();
                    }

                }
            });

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    super.onAdFailedToLoad(adError);
                    adContainerView.setVisibility(View.GONE);
                    Log.d(TAG, "OnAdFailedToLoad: " + adError.getMessage());
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.d(TAG, "OnAdLoaded()");
                    adContainerView.setVisibility(View.VISIBLE);
                }
            });
        }
        else
            adContainerView.setVisibility(View.GONE);
    }

    /**
     * The unit id and size are set right before loadAd; the AdView accepts its ad unit id only
     * once, which the single-load guard respects.
     */
    private void loadBanner() {
        adView.setAdUnitId(AD_UNIT_ID);
        // Request an anchored adaptive banner sized to the container width.
        AdSize adSize = getAdSize(mActivity);
        adView.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Uses the container width, or the window width if the container has not been measured yet
     * (width 0), converted to dp; a 1080 px width at density 2.75 gives 392 dp after truncation.
     */
    private AdSize getAdSize(Activity activity) {
        WindowManager windowManager = activity.getWindowManager();
        Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();

        float widthPixels = adContainerView.getWidth();

        if(widthPixels==0)
            widthPixels=bounds.width();

        float density = activity.getResources().getDisplayMetrics().density;

        int adWidthInDp = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidthInDp);
    }

    /**
     * Returns false when neither timestamp is stored, or when LAST_TIME_REMOVE_ADS lies in the
     * future; otherwise true while less than 7,200,000 ms have passed since CLICK_TIME_REMOVE_ADS.
     * A click one hour ago gives 3,600,000, so true. With no click stored, now minus -1 is far
     * above the limit, so false.
     */
    public boolean checkTimeRemoveAds(){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        long timeClickRemoveAds = sharedpreferences.getLong("CLICK_TIME_REMOVE_ADS",-1);
        long timeRemoteRemoveAds = sharedpreferences.getLong("LAST_TIME_REMOVE_ADS",-1);

        if(timeClickRemoveAds==-1 && timeRemoteRemoveAds==-1) {

            timeRemoveAds = false;
            return false;
        }


        if(Calendar.getInstance().getTimeInMillis()-timeRemoteRemoveAds<0) {

            timeRemoveAds = false;
            return false;
        }

        // Ads stay removed for two hours after the click.
        if(Calendar.getInstance().getTimeInMillis()-timeClickRemoveAds < (3600000*2)) {

            // Stored in the field as well as returned, because initAds reads the field rather than
            // the return value.
            timeRemoveAds = true;

            return true;
        }


        timeRemoveAds=false;
        return false;
    }

    /**
     * True only when an active network exists and reports itself both connected and available.
     */
    private boolean checkConnectivity() {
        //noinspection ConstantConditions
        ConnectivityManager cm = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        if (networkInfo != null && networkInfo.isConnected()&& networkInfo.isAvailable()) {
            return true;
        }
        return false;
    }
}
