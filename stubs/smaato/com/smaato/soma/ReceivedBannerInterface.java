// Stand-in for com.smaato.soma.ReceivedBannerInterface (the Smaato ad SDK's answer to an ad request).
package com.smaato.soma;

import java.util.List;

public interface ReceivedBannerInterface {
    ErrorCode getErrorCode();

    String getErrorMessage();

    String getClickUrl();

    String getImageUrl();

    String getPassbackUrl();

    List<String> getBeacons();
}
