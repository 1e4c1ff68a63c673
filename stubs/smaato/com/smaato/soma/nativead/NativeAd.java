// Stand-in for com.smaato.soma.nativead.NativeAd (the Smaato ad SDK's native ad). It serves no ad:
// loadAd answers every listener at once with NO_AD_AVAILABLE and binds nothing into the views.
package com.smaato.soma.nativead;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.AdSettings;
import com.smaato.soma.ErrorCode;
import com.smaato.soma.ReceivedBannerInterface;

import java.util.ArrayList;
import java.util.List;

public class NativeAd implements AdDownloaderInterface {

    public interface NativeAdListener {
        void onNativeAdLoaded(ViewGroup adLayout);

        void onNativeAdFailed(ErrorCode errorCode, String message);
    }

    private final Context context;
    private final AdSettings adSettings = new AdSettings();
    private final List<AdListenerInterface> listeners = new ArrayList<AdListenerInterface>();
    private Button ctaButton;
    private ImageView iconImageView;
    private ImageView mainImageView;
    private TextView textView;
    private TextView titleView;
    private RelativeLayout mainLayout;
    private RatingBar ratingBar;
    private View clickView;
    private ViewGroup adLayout;

    public NativeAd(Context context) {
        this.context = context;
    }

    @Override
    public void addAdListener(AdListenerInterface listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public void loadAd() {
        ReceivedBannerInterface banner = new ReceivedBannerInterface() {
            @Override
            public ErrorCode getErrorCode() {
                return ErrorCode.NO_AD_AVAILABLE;
            }

            @Override
            public String getErrorMessage() {
                return "No ad available";
            }

            @Override
            public String getClickUrl() {
                return null;
            }

            @Override
            public String getImageUrl() {
                return null;
            }

            @Override
            public String getPassbackUrl() {
                return null;
            }

            @Override
            public List<String> getBeacons() {
                return new ArrayList<String>();
            }
        };
        for (AdListenerInterface listener : new ArrayList<AdListenerInterface>(listeners)) {
            listener.onReceiveAd(this, banner);
        }
    }

    public NativeAd setCtaButton(Button button) {
        this.ctaButton = button;
        return this;
    }

    public NativeAd setIconImageView(ImageView imageView) {
        this.iconImageView = imageView;
        return this;
    }

    public NativeAd setMainImageView(ImageView imageView) {
        this.mainImageView = imageView;
        return this;
    }

    public ImageView getMainImageView() {
        return mainImageView;
    }

    public NativeAd setTextView(TextView textView) {
        this.textView = textView;
        return this;
    }

    public NativeAd setTitleView(TextView textView) {
        this.titleView = textView;
        return this;
    }

    public NativeAd setMainLayout(RelativeLayout layout) {
        this.mainLayout = layout;
        return this;
    }

    public NativeAd setRatingBar(RatingBar ratingBar) {
        this.ratingBar = ratingBar;
        return this;
    }

    /**
     * This stub only keeps the view and attaches no click or impression handling to it, whereas
     * the Smaato SDK uses the registered view to handle the ad's clicks.
     */
    public void registerViewForInteraction(View view) {
        this.clickView = view;
    }

    public void setAdLayout(ViewGroup adLayout) {
        this.adLayout = adLayout;
    }
}
