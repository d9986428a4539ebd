package com.meltarix.portal.model;

/**
 * The seal and the brand logo shown beside a mail from a trusted sender.
 */
public class TrustedIconUrl {

    private final String siegelLogoUrl;
    private final String brandLogoUrl;

    public TrustedIconUrl(String siegelLogoUrl, String brandLogoUrl) {
        this.siegelLogoUrl = siegelLogoUrl;
        this.brandLogoUrl = brandLogoUrl;
    }

    public String getSiegelLogoUrl() {
        return siegelLogoUrl;
    }

    public String getBrandLogoUrl() {
        return brandLogoUrl;
    }
}
