package com.welrotec.inblue_tlc;

public final class R {

    public static final class style {
        public static int AppBaseTheme = com.jallazo.inblue.keyring.gto.sdk.R.style.AppBaseTheme;
    }

    public static final class raw {
        public static int priv_dat = com.jallazo.inblue.keyring.gto.sdk.R.raw.priv_dat;
        public static int pub_dat = com.jallazo.inblue.keyring.gto.sdk.R.raw.pub_dat;
    }

    public static final class layout {
        public static int result_layout = com.jallazo.inblue.keyring.gto.sdk.R.layout.result_layout;
    }

    public static final class id {
        public static int frame_layout = com.jallazo.inblue.keyring.gto.sdk.R.id.frame_layout;
        public static int result_layout = com.jallazo.inblue.keyring.gto.sdk.R.id.result_layout;
    }

    public static final class dimen {
        public static int activity_horizontal_margin = com.jallazo.inblue.keyring.gto.sdk.R.dimen.activity_horizontal_margin;
        public static int activity_padding_left = com.jallazo.inblue.keyring.gto.sdk.R.dimen.activity_padding_left;
        public static int activity_padding_right = com.jallazo.inblue.keyring.gto.sdk.R.dimen.activity_padding_right;
        public static int activity_vertical_margin = com.jallazo.inblue.keyring.gto.sdk.R.dimen.activity_vertical_margin;
    }

    public static final class color {
        public static int colorAccent = com.jallazo.inblue.keyring.gto.sdk.R.color.colorAccent;
        public static int colorPrimary = com.jallazo.inblue.keyring.gto.sdk.R.color.colorPrimary;
        public static int colorPrimaryDark = com.jallazo.inblue.keyring.gto.sdk.R.color.colorPrimaryDark;
    }
}
