package com.welrotec.remoteclient.sdk;

/**
 * SDK resource shim.
 *
 * <p>Forwards resource references to the keyring SDK's R.
 */
public final class R {

    public static final class styleable {
        public static int[] View =
                com.jallazo.inblue.keyring.gto.sdk.R.styleable.View;
        public static int[] ViewBackgroundHelper =
                com.jallazo.inblue.keyring.gto.sdk.R.styleable.ViewBackgroundHelper;
        public static int[] ViewStubCompat =
                com.jallazo.inblue.keyring.gto.sdk.R.styleable.ViewStubCompat;

        public static int View_paddingEnd =
                com.jallazo.inblue.keyring.gto.sdk.R.styleable.View_paddingEnd;
        public static int View_paddingStart =
                com.jallazo.inblue.keyring.gto.sdk.R.styleable.View_paddingStart;
        public static int View_theme =
                com.jallazo.inblue.keyring.gto.sdk.R.styleable.View_theme;

        public static int View_android_focusable =
                com.jallazo.inblue.keyring.gto.sdk.R.styleable.View_android_focusable;
        public static int View_android_theme =
                com.jallazo.inblue.keyring.gto.sdk.R.styleable.View_android_theme;
        public static int ViewBackgroundHelper_android_background =
                com.jallazo.inblue.keyring.gto.sdk.R.styleable.ViewBackgroundHelper_android_background;

        public static int ViewBackgroundHelper_backgroundTint =
                com.jallazo.inblue.keyring.gto.sdk.R.styleable.ViewBackgroundHelper_backgroundTint;
        public static int ViewBackgroundHelper_backgroundTintMode =
                com.jallazo.inblue.keyring.gto.sdk.R.styleable.ViewBackgroundHelper_backgroundTintMode;

        public static int ViewStubCompat_android_id =
                com.jallazo.inblue.keyring.gto.sdk.R.styleable.ViewStubCompat_android_id;
        public static int ViewStubCompat_android_inflatedId =
                com.jallazo.inblue.keyring.gto.sdk.R.styleable.ViewStubCompat_android_inflatedId;
        public static int ViewStubCompat_android_layout =
                com.jallazo.inblue.keyring.gto.sdk.R.styleable.ViewStubCompat_android_layout;

        public static int Toolbar_titleMarginTop =
                com.jallazo.inblue.keyring.gto.sdk.R.styleable.Toolbar_titleMarginTop;
        public static int Toolbar_titleMargins =
                com.jallazo.inblue.keyring.gto.sdk.R.styleable.Toolbar_titleMargins;
        public static int Toolbar_titleTextAppearance =
                com.jallazo.inblue.keyring.gto.sdk.R.styleable.Toolbar_titleTextAppearance;
        public static int Toolbar_titleTextColor =
                com.jallazo.inblue.keyring.gto.sdk.R.styleable.Toolbar_titleTextColor;
    }

    public static final class style {
        public static int Animation_AppCompat_Dialog =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Animation_AppCompat_Dialog;
        public static int Animation_AppCompat_DropDownUp =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Animation_AppCompat_DropDownUp;
        public static int AlertDialog_AppCompat =
                com.jallazo.inblue.keyring.gto.sdk.R.style.AlertDialog_AppCompat;
        public static int AlertDialog_AppCompat_Light =
                com.jallazo.inblue.keyring.gto.sdk.R.style.AlertDialog_AppCompat_Light;
        public static int Base_AlertDialog_AppCompat =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_AlertDialog_AppCompat;
        public static int Base_AlertDialog_AppCompat_Light =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_AlertDialog_AppCompat_Light;
        public static int Base_Animation_AppCompat_Dialog =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Animation_AppCompat_Dialog;
        public static int Base_Animation_AppCompat_DropDownUp =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Animation_AppCompat_DropDownUp;
        public static int Base_DialogWindowTitle_AppCompat =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_DialogWindowTitle_AppCompat;
        public static int Base_DialogWindowTitleBackground_AppCompat =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_DialogWindowTitleBackground_AppCompat;
        public static int Base_TextAppearance_AppCompat =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat;
        public static int Base_TextAppearance_AppCompat_Body1 =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Body1;
        public static int Base_TextAppearance_AppCompat_Body2 =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Body2;
        public static int Base_TextAppearance_AppCompat_Button =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Button;
        public static int Base_TextAppearance_AppCompat_Caption =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Caption;
        public static int Base_TextAppearance_AppCompat_Display1 =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Display1;
        public static int Base_TextAppearance_AppCompat_Display2 =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Display2;
        public static int Base_TextAppearance_AppCompat_Display3 =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Display3;
        public static int Base_TextAppearance_AppCompat_Display4 =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Display4;
        public static int Base_TextAppearance_AppCompat_Headline =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Headline;
        public static int Base_TextAppearance_AppCompat_Inverse =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Inverse;
        public static int Base_TextAppearance_AppCompat_Large =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Large;
        public static int Base_TextAppearance_AppCompat_Large_Inverse =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Large_Inverse;
        public static int Base_TextAppearance_AppCompat_Light_Widget_PopupMenu_Large =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Light_Widget_PopupMenu_Large;
        public static int Base_TextAppearance_AppCompat_Light_Widget_PopupMenu_Small =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Light_Widget_PopupMenu_Small;
        public static int Base_TextAppearance_AppCompat_Medium =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Medium;
        public static int Base_TextAppearance_AppCompat_Medium_Inverse =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Medium_Inverse;
        public static int Base_TextAppearance_AppCompat_Menu =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Menu;
        public static int Base_TextAppearance_AppCompat_SearchResult =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_SearchResult;
        public static int Base_TextAppearance_AppCompat_SearchResult_Subtitle =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_SearchResult_Subtitle;
        public static int Base_TextAppearance_AppCompat_SearchResult_Title =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_SearchResult_Title;
        public static int Base_TextAppearance_AppCompat_Small =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Small;
        public static int Base_TextAppearance_AppCompat_Small_Inverse =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Small_Inverse;
        public static int Base_TextAppearance_AppCompat_Subhead =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Subhead;
        public static int Base_TextAppearance_AppCompat_Subhead_Inverse =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Subhead_Inverse;
        public static int Base_TextAppearance_AppCompat_Title =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Title;
        public static int Base_TextAppearance_AppCompat_Title_Inverse =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Title_Inverse;
        public static int Base_TextAppearance_AppCompat_Widget_ActionBar_Menu =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Menu;
        public static int Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle;
        public static int Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Subtitle_Inverse;
        public static int Base_TextAppearance_AppCompat_Widget_ActionBar_Title =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Title;
        public static int Base_TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse;
        public static int Base_TextAppearance_AppCompat_Widget_ActionMode_Subtitle =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Widget_ActionMode_Subtitle;
        public static int Base_TextAppearance_AppCompat_Widget_ActionMode_Title =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Widget_ActionMode_Title;
        public static int Base_TextAppearance_AppCompat_Widget_Button =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Widget_Button;
        public static int Base_TextAppearance_AppCompat_Widget_Button_Inverse =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Widget_Button_Inverse;
        public static int Base_TextAppearance_AppCompat_Widget_DropDownItem =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Widget_DropDownItem;
        public static int Base_TextAppearance_AppCompat_Widget_PopupMenu_Large =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Widget_PopupMenu_Large;
        public static int Base_TextAppearance_AppCompat_Widget_PopupMenu_Small =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Widget_PopupMenu_Small;
        public static int Base_TextAppearance_AppCompat_Widget_Switch =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Widget_Switch;
        public static int Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_AppCompat_Widget_TextView_SpinnerItem;
        public static int Base_TextAppearance_Widget_AppCompat_ExpandedMenu_Item =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_Widget_AppCompat_ExpandedMenu_Item;
        public static int Base_TextAppearance_Widget_AppCompat_Toolbar_Subtitle =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_Widget_AppCompat_Toolbar_Subtitle;
        public static int Base_TextAppearance_Widget_AppCompat_Toolbar_Title =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_TextAppearance_Widget_AppCompat_Toolbar_Title;
        public static int Base_Theme_AppCompat =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Theme_AppCompat;
        public static int Base_Theme_AppCompat_CompactMenu =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Theme_AppCompat_CompactMenu;
        public static int Base_Theme_AppCompat_Dialog =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Theme_AppCompat_Dialog;
        public static int Base_Theme_AppCompat_Dialog_Alert =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Theme_AppCompat_Dialog_Alert;
        public static int Base_Theme_AppCompat_Dialog_FixedSize =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Theme_AppCompat_Dialog_FixedSize;
        public static int Base_Theme_AppCompat_Dialog_MinWidth =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Theme_AppCompat_Dialog_MinWidth;
        public static int Base_Theme_AppCompat_DialogWhenLarge =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Theme_AppCompat_DialogWhenLarge;
        public static int Base_Theme_AppCompat_Light =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Theme_AppCompat_Light;
        public static int Base_Theme_AppCompat_Light_DarkActionBar =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Theme_AppCompat_Light_DarkActionBar;
        public static int Base_Theme_AppCompat_Light_Dialog =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Theme_AppCompat_Light_Dialog;
        public static int Base_Theme_AppCompat_Light_Dialog_Alert =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Theme_AppCompat_Light_Dialog_Alert;
        public static int Base_Theme_AppCompat_Light_Dialog_FixedSize =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Theme_AppCompat_Light_Dialog_FixedSize;
        public static int Base_Theme_AppCompat_Light_Dialog_MinWidth =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Theme_AppCompat_Light_Dialog_MinWidth;
        public static int Base_Theme_AppCompat_Light_DialogWhenLarge =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Theme_AppCompat_Light_DialogWhenLarge;
        public static int Base_ThemeOverlay_AppCompat =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_ThemeOverlay_AppCompat;
        public static int Base_ThemeOverlay_AppCompat_ActionBar =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_ThemeOverlay_AppCompat_ActionBar;
        public static int Base_ThemeOverlay_AppCompat_Dark =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_ThemeOverlay_AppCompat_Dark;
        public static int Base_ThemeOverlay_AppCompat_Dark_ActionBar =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_ThemeOverlay_AppCompat_Dark_ActionBar;
        public static int Base_ThemeOverlay_AppCompat_Light =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_ThemeOverlay_AppCompat_Light;
        public static int Base_V11_Theme_AppCompat_Dialog =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_V11_Theme_AppCompat_Dialog;
        public static int Base_V11_Theme_AppCompat_Light_Dialog =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_V11_Theme_AppCompat_Light_Dialog;
        public static int Base_V12_Widget_AppCompat_AutoCompleteTextView =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_V12_Widget_AppCompat_AutoCompleteTextView;
        public static int Base_V12_Widget_AppCompat_EditText =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_V12_Widget_AppCompat_EditText;
        public static int Base_V21_Theme_AppCompat =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_V21_Theme_AppCompat;
        public static int Base_V21_Theme_AppCompat_Dialog =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_V21_Theme_AppCompat_Dialog;
        public static int Base_V21_Theme_AppCompat_Light =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_V21_Theme_AppCompat_Light;
        public static int Base_V21_Theme_AppCompat_Light_Dialog =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_V21_Theme_AppCompat_Light_Dialog;
        public static int Base_V22_Theme_AppCompat =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_V22_Theme_AppCompat;
        public static int Base_V22_Theme_AppCompat_Light =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_V22_Theme_AppCompat_Light;
        public static int Base_V23_Theme_AppCompat =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_V23_Theme_AppCompat;
        public static int Base_V23_Theme_AppCompat_Light =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_V23_Theme_AppCompat_Light;
        public static int Base_V7_Theme_AppCompat =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_V7_Theme_AppCompat;
        public static int Base_V7_Theme_AppCompat_Dialog =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_V7_Theme_AppCompat_Dialog;
        public static int Base_V7_Theme_AppCompat_Light =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_V7_Theme_AppCompat_Light;
        public static int Base_V7_Theme_AppCompat_Light_Dialog =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_V7_Theme_AppCompat_Light_Dialog;
        public static int Base_V7_Widget_AppCompat_AutoCompleteTextView =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_V7_Widget_AppCompat_AutoCompleteTextView;
        public static int Base_V7_Widget_AppCompat_EditText =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_V7_Widget_AppCompat_EditText;
        public static int Base_Widget_AppCompat_ActionBar =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Widget_AppCompat_ActionBar;
        public static int Base_Widget_AppCompat_ActionBar_Solid =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Widget_AppCompat_ActionBar_Solid;
        public static int Base_Widget_AppCompat_ActionBar_TabBar =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Widget_AppCompat_ActionBar_TabBar;
        public static int Base_Widget_AppCompat_ActionBar_TabText =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Widget_AppCompat_ActionBar_TabText;
        public static int Base_Widget_AppCompat_ActionBar_TabView =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Widget_AppCompat_ActionBar_TabView;
        public static int Base_Widget_AppCompat_ActionButton =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Widget_AppCompat_ActionButton;
        public static int Base_Widget_AppCompat_ActionButton_CloseMode =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Widget_AppCompat_ActionButton_CloseMode;
        public static int Base_Widget_AppCompat_ActionButton_Overflow =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Widget_AppCompat_ActionButton_Overflow;
        public static int Base_Widget_AppCompat_ActionMode =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Widget_AppCompat_ActionMode;
        public static int Base_Widget_AppCompat_ActivityChooserView =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Widget_AppCompat_ActivityChooserView;
        public static int Base_Widget_AppCompat_AutoCompleteTextView =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Widget_AppCompat_AutoCompleteTextView;
        public static int Base_Widget_AppCompat_Button =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Widget_AppCompat_Button;
        public static int Base_Widget_AppCompat_Button_Borderless =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Widget_AppCompat_Button_Borderless;
        public static int Base_Widget_AppCompat_Button_Borderless_Colored =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Widget_AppCompat_Button_Borderless_Colored;
        public static int Base_Widget_AppCompat_Button_ButtonBar_AlertDialog =
                com.jallazo.inblue.keyring.gto.sdk.R.style.Base_Widget_AppCompat_Button_ButtonBar_AlertDialog;

        public static int AppBaseTheme =
                com.jallazo.inblue.keyring.gto.sdk.R.style.AppBaseTheme;
    }
}
