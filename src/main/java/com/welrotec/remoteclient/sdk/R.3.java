package com.welrotec.remoteclient.sdk;

/**
 * Maps resource identifiers to the constants of the SDK's own resource class.
 */
public final class R {

    public static final class anim {
        public static int abc_fade_in = com.jallazo.inblue.keyring.gto.sdk.R.anim.abc_fade_in;
        public static int abc_fade_out = com.jallazo.inblue.keyring.gto.sdk.R.anim.abc_fade_out;
        public static int abc_grow_fade_in_from_bottom = com.jallazo.inblue.keyring.gto.sdk.R.anim.abc_grow_fade_in_from_bottom;
        public static int abc_popup_enter = com.jallazo.inblue.keyring.gto.sdk.R.anim.abc_popup_enter;
        public static int abc_popup_exit = com.jallazo.inblue.keyring.gto.sdk.R.anim.abc_popup_exit;
        public static int abc_shrink_fade_out_from_bottom = com.jallazo.inblue.keyring.gto.sdk.R.anim.abc_shrink_fade_out_from_bottom;
        public static int abc_slide_in_bottom = com.jallazo.inblue.keyring.gto.sdk.R.anim.abc_slide_in_bottom;
        public static int abc_slide_in_top = com.jallazo.inblue.keyring.gto.sdk.R.anim.abc_slide_in_top;
        public static int abc_slide_out_bottom = com.jallazo.inblue.keyring.gto.sdk.R.anim.abc_slide_out_bottom;
        public static int abc_slide_out_top = com.jallazo.inblue.keyring.gto.sdk.R.anim.abc_slide_out_top;
    }

    public static final class attr {
        public static int textAppearanceListItemSmall = com.jallazo.inblue.keyring.gto.sdk.R.attr.textAppearanceListItemSmall;
        public static int textAppearanceSearchResultSubtitle = com.jallazo.inblue.keyring.gto.sdk.R.attr.textAppearanceSearchResultSubtitle;
        public static int textAppearanceSearchResultTitle = com.jallazo.inblue.keyring.gto.sdk.R.attr.textAppearanceSearchResultTitle;
        public static int textAppearanceSmallPopupMenu = com.jallazo.inblue.keyring.gto.sdk.R.attr.textAppearanceSmallPopupMenu;
        public static int textColorAlertDialogListItem = com.jallazo.inblue.keyring.gto.sdk.R.attr.textColorAlertDialogListItem;
        public static int textColorSearchUrl = com.jallazo.inblue.keyring.gto.sdk.R.attr.textColorSearchUrl;
        public static int theme = com.jallazo.inblue.keyring.gto.sdk.R.attr.theme;
        public static int thickness = com.jallazo.inblue.keyring.gto.sdk.R.attr.thickness;
        public static int thumbTextPadding = com.jallazo.inblue.keyring.gto.sdk.R.attr.thumbTextPadding;
        public static int title = com.jallazo.inblue.keyring.gto.sdk.R.attr.title;
        public static int titleMarginBottom = com.jallazo.inblue.keyring.gto.sdk.R.attr.titleMarginBottom;
        public static int titleMarginEnd = com.jallazo.inblue.keyring.gto.sdk.R.attr.titleMarginEnd;
        public static int titleMarginStart = com.jallazo.inblue.keyring.gto.sdk.R.attr.titleMarginStart;
        public static int titleMarginTop = com.jallazo.inblue.keyring.gto.sdk.R.attr.titleMarginTop;
        public static int titleMargins = com.jallazo.inblue.keyring.gto.sdk.R.attr.titleMargins;
        public static int titleTextAppearance = com.jallazo.inblue.keyring.gto.sdk.R.attr.titleTextAppearance;
        public static int titleTextColor = com.jallazo.inblue.keyring.gto.sdk.R.attr.titleTextColor;
        public static int titleTextStyle = com.jallazo.inblue.keyring.gto.sdk.R.attr.titleTextStyle;
        public static int toolbarNavigationButtonStyle = com.jallazo.inblue.keyring.gto.sdk.R.attr.toolbarNavigationButtonStyle;
        public static int toolbarStyle = com.jallazo.inblue.keyring.gto.sdk.R.attr.toolbarStyle;
        public static int track = com.jallazo.inblue.keyring.gto.sdk.R.attr.track;
        public static int voiceIcon = com.jallazo.inblue.keyring.gto.sdk.R.attr.voiceIcon;
        public static int windowActionBar = com.jallazo.inblue.keyring.gto.sdk.R.attr.windowActionBar;
        public static int windowActionBarOverlay = com.jallazo.inblue.keyring.gto.sdk.R.attr.windowActionBarOverlay;
        public static int windowActionModeOverlay = com.jallazo.inblue.keyring.gto.sdk.R.attr.windowActionModeOverlay;
        public static int windowFixedHeightMajor = com.jallazo.inblue.keyring.gto.sdk.R.attr.windowFixedHeightMajor;
        public static int windowFixedHeightMinor = com.jallazo.inblue.keyring.gto.sdk.R.attr.windowFixedHeightMinor;
        public static int windowFixedWidthMajor = com.jallazo.inblue.keyring.gto.sdk.R.attr.windowFixedWidthMajor;
        public static int windowFixedWidthMinor = com.jallazo.inblue.keyring.gto.sdk.R.attr.windowFixedWidthMinor;
        public static int windowMinWidthMajor = com.jallazo.inblue.keyring.gto.sdk.R.attr.windowMinWidthMajor;
        public static int windowMinWidthMinor = com.jallazo.inblue.keyring.gto.sdk.R.attr.windowMinWidthMinor;
        public static int windowNoTitle = com.jallazo.inblue.keyring.gto.sdk.R.attr.windowNoTitle;
    }
}
