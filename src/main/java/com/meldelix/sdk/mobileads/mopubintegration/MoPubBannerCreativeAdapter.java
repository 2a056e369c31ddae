/*
 * Wraps a MoPub banner view as a creative adapter. loadAd can first pass the keywords through a
 * prebid fetcher. internalLoadAd then creates a fresh view, hands it to the delegate and starts
 * one non-refreshing load at the size fixed in the constructor. MoPub's banner callbacks pass
 * load, failure and click results to the delegate and the report service. The network getters read
 * request, creative and ad group details from the current view, and destroyAd tears the view down
 * before the base adapter.
 */
package com.meldelix.sdk.mobileads.mopubintegration;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.network.ImpressionData;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdTargetingParameters;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.amazon.MeldelixMoPubAmazonPrebidFetcher;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

public class MoPubBannerCreativeAdapter extends BaseMoPubCreativeAdapter implements MoPubView.BannerAdListener {

    private static final String LOG_TAG = MoPubBannerCreativeAdapter.class.getSimpleName();

    private MoPubView mMoPubBannerView;
    /**
     * Filled from the banner's refresh interval on each successful load; stays 0 until then.
     */
    private int mRotationInterval = 0;
    private MoPubView.MoPubAdSize mMaxMoPubAdSize;

    MoPubBannerCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate,
                               AdReportService adReportService, AdTargetingParameters adParams,
                               int maxWidth, int maxHeight) {
        super(ad, delegate, adReportService, adParams);
        // The size constant is looked up from maxHeight and reused for every load and reuse
        // reload.
        mMaxMoPubAdSize = MoPubView.MoPubAdSize.valueOf(maxHeight);
    }

    @Override
    public View getContent() {
        return mMoPubBannerView;
    }

    @Override
    public void cancelLoadAd() {
        if (mMoPubBannerView != null) {
            mMoPubBannerView.cancelLoadAd();
        }
    }

    @Override
    public void resetCancelFlag() {
        if (mMoPubBannerView != null) {
            mMoPubBannerView.resetCancelFlag();
        }
    }

    @Override
    public void loadAd(final Context activityContext) {
        final String keyword = getKeywords();
        // With prebid enabled, loading waits for the fetcher's callback, which supplies the
        // keywords to use; otherwise the base keywords go straight to internalLoadAd.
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
     * Any previous view is destroyed before the delegate check, so with no delegate the call ends
     * with nothing loading. The new view reaches the delegate before its listener and ad unit are
     * set. Autorefresh is turned off, so a load happens only when this adapter requests one.
     */
    public void internalLoadAd(Context activityContext, String keywords) {
        if (mMoPubBannerView != null) {
            mMoPubBannerView.destroy();
        }

        if (mDelegate == null) {
            return;
        }
        mMoPubBannerView = new MoPubView(activityContext);
        mDelegate.onCreatedView(mMoPubBannerView, this);

        mMoPubBannerView.setBannerAdListener(this);
        mMoPubBannerView.setAdUnitId(mContent.getVic());

        mMoPubBannerView.setKeywords(keywords);
        mMoPubBannerView.setAutorefreshEnabled(false);
        mMoPubBannerView.loadAd(mMaxMoPubAdSize);
    }

    @Override
    public void destroyAd() {
        if (mMoPubBannerView != null) {
            mMoPubBannerView.destroy();
            // The listener is cleared and the field nulled, so later calls such as cancelLoadAd
            // become no-ops.
            mMoPubBannerView.setBannerAdListener(null);
            mMoPubBannerView = null;
        }

        super.destroyAd();
    }

    @Override
    public void showAd(AdContainer container) {
        // The container is kept even without a view; showing and the visibility callback happen
        // only when a view exists.
        mContainer = container;
        if (mMoPubBannerView != null) {
            mContainer.showAd(mMoPubBannerView);
            onAdVisible();
        }
    }

    public int getRotationInterval() {
        return mRotationInterval;
    }

    @Override
    public void onReusedAd(LineItem ad) {
        AdLog.i(LOG_TAG, "onReusedAd");
        // Reuse reloads the same view at the same size instead of building a new one.
        if (mMoPubBannerView != null) {
            mMoPubBannerView.loadAd(mMaxMoPubAdSize);
        }
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
        AdLog.i(LOG_TAG, "onBannerClicked");
        if (mDelegate != null) {
            mDelegate.onClickedAd(this);
        }
        // The report service receives a plain click and then one with network details, both after
        // the delegate is told.
        mReportService.reportClick(mAd, null);
        mReportService.reportClickDetails(mAd, getNetworkRequestID(), getNetworkType(), getNetworkCreativeId(), getAdGroupId());
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
        AdLog.d(LOG_TAG, "onBannerCollapsed");
        mReportService.reportBannerCollapseDetails(mAd, getNetworkRequestID(), getNetworkType(), getNetworkCreativeId(), getAdGroupId());
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
        AdLog.d(LOG_TAG, "onBannerExpanded");
        mReportService.reportBannerExpandDetails(mAd, getNetworkRequestID(), getNetworkType(), getNetworkCreativeId(), getAdGroupId());
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        AdLog.e(LOG_TAG, "onBannerFailed, error code = " + errorCode);
        if (mDelegate != null) {
            mDelegate.onFailedToLoadAd(this, errorCode.name());
        }
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        AdLog.i(LOG_TAG, "onBannerLoaded");
        // Network and creative ids and the refresh interval are recorded before the delegate
        // learns of the load.
        mNetwork = banner.getCustomEventClassName();
        mNetworkCreativeId = banner.getNetworkCreativeId();
        mRotationInterval = banner.getRefreshInterval();
        mDelegate.onLoadedAd(this);
    }

    /**
     * This and the other network getters read the current view and need it to exist; after
     * destroyAd the field is null.
     */
    @Override
    public String getNetworkRequestID() {
        return mMoPubBannerView.getRequestID();
    }

    @Override
    public String getNetworkType() {
        return mMoPubBannerView.getCustomEventClassName();
    }

    @Override
    public String getNetworkCreativeId() {
        return mMoPubBannerView.getNetworkCreativeId();
    }

    @Override
    public String getAdGroupId() {
        // Prefers the ad group id from impression data, and falls back to the view's own when that
        // is null or empty.
        String adGroupId = getAdGroupIdFromImpData();
        if (TextUtils.isEmpty(adGroupId)) {
            adGroupId = mMoPubBannerView.getAdGroupId();
        }

        return adGroupId;
    }

    private String getAdGroupIdFromImpData() {
        ImpressionData impressionData = mMoPubBannerView.getImpressionData();
        return impressionData != null ? impressionData.getAdGroupId() : null;
    }

    @Override
    public Double getRevenue() {
        // Null when the view has no impression data.
        ImpressionData impressionData = mMoPubBannerView.getImpressionData();
        return impressionData != null ? impressionData.getPublisherRevenue() : null;
    }
}
