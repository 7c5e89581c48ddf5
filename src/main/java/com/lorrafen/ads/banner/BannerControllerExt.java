/*
 * Adds configuration to a banner controller that also serves as an ad controller.
 */
package com.lorrafen.ads.banner;

import com.lorrafen.ads.AdController;
import com.lorrafen.ads.banner.config.BannerConfig;

public interface BannerControllerExt extends BannerController, AdController {

    void setConfig(BannerConfig config, boolean isOldUser);
}
