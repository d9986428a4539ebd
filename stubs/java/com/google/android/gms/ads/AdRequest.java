// Stand-in for Play services' AdRequest (com.google.android.gms:play-services-ads, not on Maven Central).
package com.google.android.gms.ads;

import java.util.Date;

/**
 * One ad request. The stand-in ad service chooses banners by ad unit alone, so the targeting and test devices
 * given to the builder are not kept.
 */
public class AdRequest {

    public static final int GENDER_UNKNOWN = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;
    public static final int ERROR_CODE_NO_FILL = 3;
    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {

        public Builder setGender(int gender) {
            return this;
        }

        public Builder setBirthday(Date birthday) {
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
