// Stand-in for Play services GCM's OneoffTask (play-services-gcm is not served): a task run once within a window.
package com.google.android.gms.gcm;

/**
 * Keeps only the window start, which sets the delay. build() accepts a task with no window, which
 * then runs at once, whereas the library's builder throws when setExecutionWindow was not called.
 */
public class OneoffTask extends Task {
    private final long windowStart;

    private OneoffTask(Builder builder) {
        super(builder.serviceName, builder.tag, builder.requiredNetwork);
        this.windowStart = builder.windowStart;
    }

    @Override
    long getDelaySeconds() {
        return windowStart;
    }

    public static class Builder {
        private String serviceName;
        private String tag;
        private int requiredNetwork = NETWORK_STATE_CONNECTED;
        private long windowStart;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.serviceName = service.getName();
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return this;
        }

        /** Window in seconds from now. */
        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            if (windowEndSeconds < windowStartSeconds) {
                throw new IllegalArgumentException("Window end before window start");
            }
            this.windowStart = windowStartSeconds;
            return this;
        }

        public OneoffTask build() {
            if (serviceName == null || tag == null) {
                throw new IllegalArgumentException("Service and tag are required");
            }
            return new OneoffTask(this);
        }
    }
}
