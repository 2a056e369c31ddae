package com.meldelix.sdk.mobileads.amazon;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

/*
  Class that performs a Prebid auction for a provided AdUnitID/AdSlot.
  MoPub version expects a callback, to return the fetched keywords
  */
public class MeldelixMoPubAmazonPrebidFetcher extends MeldelixBaseAmazonPrebidFetcher {
    public MeldelixMoPubAmazonPrebidFetcher(LineItem.AdSlotType adUnitAdSlotType, String adUnitId, String adUnitName) {
        super(adUnitAdSlotType, adUnitId, adUnitName);
    }

    /*
      Starts a Prebid auction for the provided AdSlot, returns result via callback
      */
    public void performPrebidAdLoad(final String existing_keywords, final FetcherCallback callback) {
        // With no callback there is nowhere to send keywords, so no request or tracking happens.
        if (callback == null) {
            return;
        }

        // Initialize a DTB Ad Request
        DTBAdRequest dtbParams = this.initializeDTBAdRequest();
        // If the request cannot be built, the caller still gets its original keywords (possibly
        // null), so every path ends in exactly one onResult call.
        if (dtbParams == null) {
            AdLog.d(AdEvent.LOG_TAG, "Amazon Prebid: DTBAdRequest failed to initialize");

            MeldelixAdsManager.makeTrackCall("ads_prebid",
                    "load_ad",
                    "failed",
                    "amazon: request failed to initialize",
                    ZFAMILY,
                    ZGENUS,
                    null,
                    ZMILESTONE);

            callback.onResult(existing_keywords);
            return;
        }

        // Set up Amazon's callback to pass to the loadAd request
        DTBAdCallback amazonCallback = new DTBAdCallback() {
            // Execute the provided callback with the existing keywords on failure
            @Override
            public void onFailure(AdError adError) {
                // Add a log line so the caller knows what's going on
                AdLog.d(AdEvent.LOG_TAG, "Amazon Prebid: Request failed with error: " + adError.getMessage());

                MeldelixAdsManager.makeTrackCall("ads_prebid",
                        "load_ad",
                        "failed",
                        "amazon: failure with message: " + adError.getCode().name(),
                        ZFAMILY,
                        ZGENUS,
                        null,
                        ZMILESTONE);

                // A failed auction leaves the caller's keywords unchanged.
                callback.onResult(existing_keywords);
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                String bidId = dtbAdResponse.getBidId();
                String winDetails = "amazon:" + bidId;
                // Add a log line just so we know what's what
                AdLog.d(AdEvent.LOG_TAG, "Amazon Prebid: Request succeeded with bid ID: " + bidId);

                MeldelixAdsManager.makeTrackCall("ads_prebid",
                        "load_ad",
                        "succeeded",
                        winDetails,
                        ZFAMILY,
                        ZGENUS,
                        null,
                        ZMILESTONE);

                // A winning bid can still come without keywords. That case is tracked separately
                // below, and the caller keeps its original keywords.
                String mopub_keywords = dtbAdResponse.getMoPubKeywords();
                if (mopub_keywords != null) {
                    // Format the fetched keywords so they're compatible with MoPub
                    String mopub_keywords_existing = mopub_keywords;
                    // Amazon keywords are appended after a comma: existing "a:1" plus fetched
                    // "b:2" gives "a:1,b:2". With no existing keywords, the fetched ones are
                    // passed alone.
                    if (existing_keywords != null) {
                        mopub_keywords_existing = existing_keywords.concat(",").concat(mopub_keywords);
                    }

                    // Run our callback with the keywords
                    callback.onResult(mopub_keywords_existing);
                } else {
                    MeldelixAdsManager.makeTrackCall("ads_prebid",
                            "load_ad",
                            "amazon: missing keywords",
                            winDetails,
                            ZFAMILY,
                            ZGENUS,
                            null,
                            ZMILESTONE);

                    callback.onResult(existing_keywords);
                }
            }

        };

        // Trigger the DTB request with the callback created above
        dtbParams.loadAd(amazonCallback);
    }

    /*
      Callback interface for performPrebidAdLoad
      */
    public interface FetcherCallback {
        /**
         * Receives either the merged keywords or the caller's original ones, which may be null.
         */
        void onResult(String amazon_keywords);
    }
}
