// Stand-in for com.smaato.soma.AdDownloaderInterface (the Smaato ad SDK's ad source).
package com.smaato.soma;

public interface AdDownloaderInterface {
    void addAdListener(AdListenerInterface listener);
}
