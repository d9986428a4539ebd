/*
 * Computes randomized exponential retry delays in milliseconds from a shared static configuration.
 * injectConfig replaces that configuration for every later caller.
 */
package com.meltarix.portal.mobilemessenger.util;

import java.util.Random;

public class BackOffHelper {

    private static final Random RANDOM = new Random();

    private static Config config = Config.DEFAULT;

    private BackOffHelper() {
    }

    public static long getExponentialBackOffValueInMillis(int attempt) {
        return getExponentialBackOffValueInMillis(config.baseInSeconds, attempt,
                config.maximalRandomPartInMillis);
    }

    public static long getExponentialBackOffValueInMillis(int baseInSeconds, int exponent,
                                                          int maximalRandomPartInMillis) {
        // With the default base of 2 and attempt 3, 2^3 gives 8 seconds. The result is then 8000
        // ms plus a random 0 to 24999 ms, so it falls between 8000 and 32999.
        int initialDelayInSeconds = (int) Math.pow(baseInSeconds, exponent);
        // nextInt needs a positive bound, so maximalRandomPartInMillis must be at least 1; the
        // random part is always below that bound.
        int randomDelayInMilliseconds = RANDOM.nextInt(maximalRandomPartInMillis);
        return (initialDelayInSeconds * 1000L) + randomDelayInMilliseconds;
    }

    public static void injectConfig(Config config) {
        BackOffHelper.config = config;
    }

    public static class Config {

        private static final int BASE_IN_SECONDS_DEFAULT = 2;
        private static final int MAX_IN_MILLIS_DEFAULT = 25 * 1000;

        public static final Config DEFAULT = new Config(BASE_IN_SECONDS_DEFAULT, MAX_IN_MILLIS_DEFAULT);

        public final int baseInSeconds;
        public final int maximalRandomPartInMillis;

        public Config(int baseInSeconds, int maximalRandomPartInMillis) {
            this.baseInSeconds = baseInSeconds;
            this.maximalRandomPartInMillis = maximalRandomPartInMillis;
        }
    }
}
