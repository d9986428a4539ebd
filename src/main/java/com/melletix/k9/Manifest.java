/*
 * Holds permission names as string constants, grouped in a nested permission class so callers
 * write Manifest.permission.NAME.
 */
package com.melletix.k9;

public final class Manifest {
    public static final class permission {
        public static final String BACKGROUND_SERVICE_PERMISSION="de.web.mobile.android.mail.BACKGROUND_SERVICE_PERMISSION";
        public static final String BACKGROUND_UPDATE_SERVICE_PERMISSION="de.web.mobile.android.mail.BACKGROUND_UPDATE_SERVICE_PERMISSION";
        public static final String C2D_MESSAGE = "de.web.mobile.android.mail.permission.C2D_MESSAGE";
        public static final String CORE_RECEIVER = "de.web.mobile.android.mail.permission.CORE_RECEIVER";
        /**
         * Joining two literals still yields a compile-time constant, so this name can be used
         * wherever the plain literals can.
         */
        public static final String DISMISS_NOTIFICATION_PERMISSION = "de.web.mobile.android.mail." + "DISMISS_NOTIFICATION_PERMISSION";
        public static final String FULL_DATA_ACCESS = "de.web.mobile.android.mail.FULL_DATA_ACCESS";
        public static final String PUSH_TOKEN_HANDLER_SERVICE_PERMISSION = "de.web.mobile.android.mail." + "PUSH_TOKEN_HANDLER_SERVICE_PERMISSION";
        public static final String WRITE_ATTACHMENT = "de.web.mobile.android.mail.permission.WRITE_ATTACHMENT";
        /**
         * The public constructor allows instantiation, although every member here is static.
         */
        public permission() {
        }
    }
}
