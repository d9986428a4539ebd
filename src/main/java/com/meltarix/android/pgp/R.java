package com.meltarix.android.pgp;

public final class R
{
    public static final class string
    {

        public static final int pgp_error_msg_std_fail_decrypting = 2131231525;
        public static final int pgp_error_msg_std_fail_download = 2131231526;
        public static final int pgp_error_msg_std_fail_network_error = 2131231527;
        public static final int pgp_key_list_my_key = 2131231539;
        public static final int pgp_key_list_other_keys = 2131231540;
        public static final int pgp_key_view_created_at = 2131231541;
        public static final int pgp_key_view_expired = 2131231542;
        public static final int pgp_key_view_expires_at = 2131231543;
        public static final int pgp_key_view_expiry_never = 2131231544;
        public static final int pgp_key_view_fingerprint = 2131231545;
        public static final int pgp_key_view_revoked = 2131231546;
    }

    public static final class layout
    {

        public static final int key_ring_item = 2130903198;
        public static final int key_ring_view = 2130903199;
        public static final int key_subkey_item = 2130903200;
        public static final int key_user_item = 2130903201;
    }

    public static final class id
    {

        public static final int card_view = 2131755567;
        public static final int item_touch_helper_previous_elevation = 2131755017;
        public static final int key_users_email = 2131755585;
        public static final int key_users_name = 2131755584;
        public static final int keyring_item_capabilities = 2131755574;
        public static final int keyring_item_created_at = 2131755578;
        public static final int keyring_item_created_at_caption = 2131755577;
        public static final int keyring_item_email = 2131755576;
        public static final int keyring_item_expired = 2131755573;
        public static final int keyring_item_expires_at = 2131755580;
        public static final int keyring_item_expires_at_caption = 2131755579;
        public static final int keyring_item_fingerprint = 2131755582;
        public static final int keyring_item_fingerprint_label = 2131755581;
        public static final int keyring_item_icon = 2131755570;
        public static final int keyring_item_name = 2131755575;
        public static final int keyring_item_revoked = 2131755572;
        public static final int keyring_item_share = 2131755571;
        public static final int keyring_item_view = 2131755568;
        public static final int keyring_private_section_key_header = 2131755566;
        public static final int keyring_public_key_section_header = 2131755569;
        public static final int subkey_key_view = 2131755583;
    }
}
