package com.meltarix.portal.android.chips;

public final class R {
	public static final class attr {
		public static final int avatarPosition = 0x7f01021a;
		public static final int chipBackground = 0x7f01021b;
		public static final int chipDelete = 0x7f01021c;
		public static final int chipFontSize = 0x7f01021d;
		public static final int chipHeight = 0x7f01021e;
		public static final int chipPadding = 0x7f01021f;
		public static final int disableDelete = 0x7f010220;
		public static final int imageSpanAlignment = 0x7f010222;
		public static final int invalidChipBackground = 0x7f010221;
		public static final int selectedChipBackgroundColor = 0x7f010224;
		public static final int selectedChipTextColor = 0x7f010226;
		public static final int unselectedChipBackgroundColor = 0x7f010223;
		public static final int unselectedChipTextColor = 0x7f010225;
	}
	public static final class color {
		public static final int autocomplete_divider_color = 0x7f0f000f;
		public static final int chip_background = 0x7f0f0029;
		public static final int chip_background_invalid = 0x7f0f002a;
		public static final int chip_background_selected = 0x7f0f002b;
		public static final int chips_dropdown_background_activated = 0x7f0f002c;
		public static final int chips_dropdown_background_pressed = 0x7f0f002d;
		public static final int chips_dropdown_text = 0x7f0f00f9;
		public static final int chips_dropdown_text_activated = 0x7f0f002e;
		public static final int chips_dropdown_text_default = 0x7f0f002f;
		public static final int chips_dropdown_text_highlighted = 0x7f0f0030;
	}
	public static final class dimen {
		public static final int chip_custom_divider_height = 0x7f0b0071;
		public static final int chip_dropdown_height = 0x7f0b0074;
		public static final int chip_height = 0x7f0b0001;
		public static final int chip_icon_margin_end = 0x7f0b0075;
		public static final int chip_padding = 0x7f0b0076;
		public static final int chip_padding_end = 0x7f0b0077;
		public static final int chip_padding_start = 0x7f0b0078;
		public static final int chip_secure_icon_padding = 0x7f0b0079;
		public static final int chip_text_size = 0x7f0b007d;
		public static final int chip_trusted_icon_padding = 0x7f0b007f;
		public static final int chip_vertical_padding = 0x7f0b0080;
		public static final int chip_wrapper_bottom_padding = 0x7f0b0081;
		public static final int chip_wrapper_end_padding = 0x7f0b0082;
		public static final int chip_wrapper_start_padding = 0x7f0b0083;
		public static final int chip_wrapper_top_padding = 0x7f0b0084;
		public static final int line_spacing_extra = 0x7f0b0003;
	}
	public static final class drawable {
		public static final int chips_dropdown_background = 0x7f020069;
		public static final int ic_cancel_wht_24dp = 0x7f0204e3;
		public static final int ic_chip_contact_picture = 0x7f0204e7;
		public static final int ic_chip_pgp_list_chips = 0x7f0204e8;
		public static final int ic_chip_trusted_ssl_mail = 0x7f0204e9;
		public static final int ic_contact_picture = 0x7f0204ef;
		public static final int list_item_font_primary = 0x7f02057d;
		public static final int list_item_font_secondary = 0x7f02057e;
	}
	public static final class id {
		public static final int avatar = 0x7f10011c;
		public static final int baseline = 0x7f100053;
		public static final int bottom = 0x7f100026;
		public static final int chip_autocomplete_bottom_divider = 0x7f10011f;
		public static final int chip_autocomplete_top_divider = 0x7f10011e;
		public static final int container = 0x7f1000dc;
		public static final int end = 0x7f10002a;
		public static final int pgpIcon = 0x7f1000ed;
		public static final int start = 0x7f10002e;
		public static final int text = 0x7f100052;
		public static final int text1 = 0x7f1002d5;
		public static final int trustedIcon = 0x7f10011d;
	}
	public static final class integer {
		public static final int chips_max_lines = 0x7f0c000b;
	}
	public static final class layout {
		public static final int chip_item = 0x7f030042;
		public static final int chips_autocomplete_recipient_dropdown_item = 0x7f030043;
		public static final int chips_recipient_dropdown_item = 0x7f030044;
		public static final int copy_chip_dialog_layout = 0x7f030046;
		public static final int more_item = 0x7f0300bf;
	}
	public static final class string {
		public static final int accessbility_suggestion_dropdown_opened = 0x7f080013;
		public static final int action_label = 0x7f080014;
		public static final int copy_email = 0x7f080032;
		public static final int copy_number = 0x7f080033;
		public static final int done = 0x7f08008e;
		public static final int dropdown_delete_button_desc = 0x7f080034;
		public static final int more_string = 0x7f080035;
	}
	public static final class style {
		public static final int ChipAutocompleteDividerStyle = 0x7f0d002e;
		public static final int ChipAutocompleteWrapperStyle = 0x7f0d002f;
		public static final int ChipDeleteIconBaseStyle = 0x7f0d00d2;
		public static final int ChipDeleteIconStyle = 0x7f0d0030;
		public static final int ChipEndIconStyle = 0x7f0d0031;
		public static final int ChipIconBaseStyle = 0x7f0d00d3;
		public static final int ChipStartIconStyle = 0x7f0d0032;
		public static final int ChipSubtitleStyle = 0x7f0d00d4;
		public static final int ChipTextViewLayoutStyle = 0x7f0d00d5;
		public static final int ChipTitleStyle = 0x7f0d00d6;
		public static final int RecipientEditTextView = 0x7f0d000c;
		public static final int RecipientEditTextViewBase = 0x7f0d0127;
	}
	public static final class styleable {
		public static final int[] RecipientEditTextView = {0x7f01021a, 0x7f01021b, 0x7f01021c, 0x7f01021d, 0x7f01021e, 0x7f01021f, 0x7f010220, 0x7f010221, 0x7f010222, 0x7f010223, 0x7f010224, 0x7f010225, 0x7f010226};
		public static final int RecipientEditTextView_avatarPosition = 0;
		public static final int RecipientEditTextView_chipBackground = 1;
		public static final int RecipientEditTextView_chipDelete = 2;
		public static final int RecipientEditTextView_chipFontSize = 3;
		public static final int RecipientEditTextView_chipHeight = 4;
		public static final int RecipientEditTextView_chipPadding = 5;
		public static final int RecipientEditTextView_disableDelete = 6;
		public static final int RecipientEditTextView_imageSpanAlignment = 8;
		public static final int RecipientEditTextView_invalidChipBackground = 7;
		public static final int RecipientEditTextView_selectedChipBackgroundColor = 10;
		public static final int RecipientEditTextView_selectedChipTextColor = 12;
		public static final int RecipientEditTextView_unselectedChipBackgroundColor = 9;
		public static final int RecipientEditTextView_unselectedChipTextColor = 11;
	}
}
