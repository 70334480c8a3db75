/*
 * Banner ad type for the BidMachine SDK. It fills the SDK's generic ViewAd with the banner
 * request, object and params types, wraps an adapter-created banner in an ad object with a fixed
 * width and height, and later turns those stored dimensions back into a BannerAdSize.
 * getBannerAdSize reads what createAdObject stored, so the two must agree on how sizes are kept.
 */
package com.alvolor.helpchatter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.bidmachine.AdListener;
import io.bidmachine.AdProcessCallback;
import io.bidmachine.AdsType;
import io.bidmachine.BannerAdSize;
import io.bidmachine.ContextProvider;
import io.bidmachine.NetworkAdapter;
import io.bidmachine.ViewAd;
import io.bidmachine.ViewAdObject;

public final class BannerViewAd extends ViewAd<BannerViewAd, BannerAdRequest, ViewAdObject<BannerAdRequest, BannerObject, BannerAdapterParams>, BannerAdapterParams, AdListener<BannerViewAd>> {

    public BannerViewAd(@NonNull Context context) {
        super(context, AdsType.Banner);
    }

    @Override
    public ViewAdObject<BannerAdRequest, BannerObject, BannerAdapterParams> createAdObject(@NonNull ContextProvider contextProvider,
                                                                                            @NonNull BannerAdRequest adRequest,
                                                                                            @NonNull NetworkAdapter adapter,
                                                                                            @NonNull AdProcessCallbackHolder adProcessCallbackHolder,
                                                                                            @NonNull AdProcessCallback callback) {
        // Returning null when the adapter has no banner means no ad object is built for this
        // network.
        BannerObject obj = adapter.createBanner();
        if (obj == null) {
            return null;
        }

        ViewAdObject<BannerAdRequest, BannerObject, BannerAdapterParams> result
                = new ViewAdObject<BannerAdRequest, BannerObject, BannerAdapterParams>(contextProvider, callback, adRequest,
                adProcessCallbackHolder, obj);


        BannerAdSize adSize = adRequest.getAdSize();
        // Adaptive sizes take the width and height held by the callback holder and measure the
        // width to match the parent; fixed sizes use the request's own dimensions, so a fixed 320
        // by 50 request stores exactly 320 and 50.
        if (adSize.isAdaptive()) {
            result.setWidthMeasureMode(ViewAdObject.MeasureMode.Match);
            result.setWidth(adProcessCallbackHolder.getAdWidth());
            result.setHeight(adProcessCallbackHolder.getAdHeight());
        } else {
            result.setWidth(adSize.getWidth());
            result.setHeight(adSize.getHeight());
        }

        return result;
    }

    @Nullable
    public BannerAdSize getBannerAdSize() {
        ViewAdObject<BannerAdRequest, BannerObject, BannerAdapterParams> adObject = getLoadedAdObject();
        if (adObject != null) {
            int w = adObject.getWidth();
            int h = adObject.getHeight();

            BannerAdRequest adRequest = adObject.getAdRequest();
            BannerAdSize adSize = adRequest.getAdSize();
            // Adaptive requests are rebuilt from the stored dimensions; fixed ones are matched
            // back to a fixed size, which may give null.
            if (adSize.isAdaptive()) {
                return BannerAdSize.adaptive(w, h);
            }

            return BannerAdSize.firstFixedOrNull(w, h);
        }
        // Null until an ad object has been loaded.
        return null;
    }

}
