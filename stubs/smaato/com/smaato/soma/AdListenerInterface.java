// Stand-in for com.smaato.soma.AdListenerInterface (the Smaato ad SDK's ad-received callback).
package com.smaato.soma;

public interface AdListenerInterface {
    void onReceiveAd(AdDownloaderInterface sender, ReceivedBannerInterface banner);
}
