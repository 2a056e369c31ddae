/*
 * Wraps a MoPub interstitial as a creative adapter. Loading follows an optional prebid keyword
 * fetch, after which internalLoadAd builds a fresh interstitial with those keywords and the player
 * id as customer id. showAd does nothing; the ad appears through showDirectAd, which sets a
 * presenting flag. That flag lets the failure callback tell a display failure from a load failure.
 * MoPub callbacks report load, show, dismiss and click events to the delegate and the report
 * service.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import android.content.Context;
import android.text.TextUtils;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.network.ImpressionData;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdTargetingParameters;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.amazon.MeldelixMoPubAmazonPrebidFetcher;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

public class MoPubInterstitialCreativeAdapter extends BaseMoPubCreativeAdapter implements MoPubInterstitial.InterstitialAdListener {

    private static final String LOG_TAG = MoPubInterstitialCreativeAdapter.class.getSimpleName();

    private MoPubInterstitial mMoPubInterstitial;
    /**
     * True from showDirectAd until dismissal or a failure while presenting; it decides which
     * delegate failure method is called.
     */
    private boolean mIsPresenting = false;

    MoPubInterstitialCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate,
                                     AdReportService adReportService, AdTargetingParameters params) {
        super(ad, delegate, adReportService, params);
    }

    @Override
    public void showAd(AdContainer container) {
        // interstitials are shown through showDirectAd
    }

    @Override
    public void cancelLoadAd() {
        if (mMoPubInterstitial != null) {
            mMoPubInterstitial.cancelLoadAd();
        }
    }

    @Override
    public void resetCancelFlag() {
        if (mMoPubInterstitial != null) {
            mMoPubInterstitial.resetCancelFlag();
        }
    }

    @Override
    public void loadAd(final Context activityContext) {
        final String keyword = getKeywords();
        // With prebid enabled, loading waits for the fetcher's callback, which supplies the
        // keywords to use; otherwise the base keywords are used directly.
        if (MeldelixAdsManager.isAmazonPrebidEnabled) {
            MeldelixMoPubAmazonPrebidFetcher fetcher = new MeldelixMoPubAmazonPrebidFetcher(mAd.getAdSlotType(), mContent.getVic(), mAd.getRequestId());
            fetcher.performPrebidAdLoad(keyword, new MeldelixMoPubAmazonPrebidFetcher.FetcherCallback() {
                @Override
                public void onResult(String updatedKeywords) {
                    internalLoadAd(activityContext, updatedKeywords);
                }
            });
        } else {
            internalLoadAd(activityContext, keyword);
        }
    }

    /**
     * Any previous interstitial is destroyed before the delegate check, so with no delegate
     * nothing new loads.
     */
    public void internalLoadAd(Context activityContext, String keywords) {
        if (mMoPubInterstitial != null) {
            mMoPubInterstitial.destroy();
        }

        if (mDelegate == null) {
            return;
        }
        mMoPubInterstitial = new MoPubInterstitial(activityContext, mContent.getVic());
        mMoPubInterstitial.setInterstitialAdListener(this);
        mMoPubInterstitial.setKeywords(keywords);
        // The player id from the base adapter is set as the customer id on each new interstitial.
        mMoPubInterstitial.setCustomerId(getPlayerId());
        mMoPubInterstitial.load();
    }

    @Override
    public void destroyAd() {
        if (mMoPubInterstitial != null) {
            mMoPubInterstitial.destroy();
            mMoPubInterstitial = null;
        }

        super.destroyAd();
    }

    @Override
    public void showDirectAd() {
        // Without a loaded interstitial this does nothing and the presenting flag stays false.
        if (mMoPubInterstitial != null) {
            mIsPresenting = true;
            mMoPubInterstitial.show();
        }
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        AdLog.d(LOG_TAG, "onInterstitialClicked");
        if (mDelegate != null) {
            mDelegate.onClickedAd(this);
        }
        // The report service receives a plain click and then one with network details, both after
        // the delegate is told.
        mReportService.reportClick(mAd, null);
        mReportService.reportClickDetails(mAd, getNetworkRequestID(), getNetworkType(), getNetworkCreativeId(), getAdGroupId());
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        AdLog.d(LOG_TAG, "onInterstitialDismissed");
        mDelegate.onDirectAdClosed(this);
        // Cleared after the delegate is told, so a later failure counts as a load failure.
        mIsPresenting = false;
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        AdLog.e(LOG_TAG, "onInterstitialFailed, error code = " + errorCode);
        // After showDirectAd, a failure is reported as a display failure and clears the flag;
        // before any show, it is reported as a load failure carrying the error code's name.
        if (mIsPresenting) {
            mDelegate.onFailedToDisplayDirectAd(this);
            mIsPresenting = false;
        } else {
            mDelegate.onFailedToLoadAd(this, errorCode.name());
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        AdLog.i(LOG_TAG, "onInterstitialLoaded");
        // The filling network and creative id are recorded before the delegate learns of the load.
        mNetwork = interstitial.getCustomEventClassName();
        mNetworkCreativeId = interstitial.getNetworkCreativeId();
        mDelegate.onLoadedAd(this);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        AdLog.d(LOG_TAG, "onInterstitialShown");
        mDelegate.onDisplayedDirectAd(this);
    }

    /**
     * This and the other network getters read the current interstitial and need it to exist; after
     * destroyAd the field is null.
     */
    @Override
    public String getNetworkRequestID() {
        return mMoPubInterstitial.getRequestID();
    }

    @Override
    public String getNetworkType() {
        return mMoPubInterstitial.getCustomEventClassName();
    }

    @Override
    public String getNetworkCreativeId() {
        return mMoPubInterstitial.getNetworkCreativeId();
    }

    @Override
    public String getAdGroupId() {
        // Prefers the ad group id from impression data, and falls back to the interstitial's own
        // when that is null or empty.
        String adGroupId = getAdGroupIdFromImpData();
        if (TextUtils.isEmpty(adGroupId)) {
            adGroupId = mMoPubInterstitial.getAdGroupId();
        }

        return adGroupId;
    }

    private String getAdGroupIdFromImpData() {
        ImpressionData impressionData = mMoPubInterstitial.getImpressionData();
        return impressionData != null ? impressionData.getAdGroupId() : null;
    }

    @Override
    public Double getRevenue() {
        // Null when the interstitial has no impression data.
        ImpressionData impressionData = mMoPubInterstitial.getImpressionData();
        return impressionData != null ? impressionData.getPublisherRevenue() : null;
    }
}
