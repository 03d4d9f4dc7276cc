package com.welrotec.remoteclient.sdk;

/**
 * SDK resource shim.
 *
 * <p>Forwards resource references to the keyring SDK's R.
 */
public final class R {

    public static final class layout {
        public static int result_layout =
                com.jallazo.inblue.keyring.gto.sdk.R.layout.result_layout;
    }

    public static final class id {
        public static int frame_layout =
                com.jallazo.inblue.keyring.gto.sdk.R.id.frame_layout;
        public static int result_layout =
                com.jallazo.inblue.keyring.gto.sdk.R.id.result_layout;
    }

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

public static final class dimen {
		public static int abc_action_bar_content_inset_material = com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_action_bar_content_inset_material;		
		public static int abc_action_bar_default_height_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_action_bar_default_height_material;
		public static int abc_action_bar_default_padding_end_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_action_bar_default_padding_end_material;
		public static int abc_action_bar_default_padding_start_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_action_bar_default_padding_start_material;
		public static int abc_action_bar_icon_vertical_padding_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_action_bar_icon_vertical_padding_material;
		public static int abc_action_bar_overflow_padding_end_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_action_bar_overflow_padding_end_material;
		public static int abc_action_bar_overflow_padding_start_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_action_bar_overflow_padding_start_material;
		public static int abc_action_bar_progress_bar_size= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_action_bar_progress_bar_size;
		public static int abc_action_bar_stacked_max_height= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_action_bar_stacked_max_height;
		public static int abc_action_bar_stacked_tab_max_width= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_action_bar_stacked_tab_max_width;
		public static int abc_action_bar_subtitle_bottom_margin_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_action_bar_subtitle_bottom_margin_material;
		public static int abc_action_bar_subtitle_top_margin_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_action_bar_subtitle_top_margin_material;
		public static int abc_action_button_min_height_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_action_button_min_height_material;
		public static int abc_action_button_min_width_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_action_button_min_width_material;
		public static int abc_action_button_min_width_overflow_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_action_button_min_width_overflow_material;
		public static int abc_alert_dialog_button_bar_height= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_alert_dialog_button_bar_height;
		public static int abc_button_inset_horizontal_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_button_inset_horizontal_material;
		public static int abc_button_inset_vertical_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_button_inset_vertical_material;
		public static int abc_button_padding_horizontal_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_button_padding_horizontal_material;
		public static int abc_button_padding_vertical_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_button_padding_vertical_material;
		public static int abc_config_prefDialogWidth= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_config_prefDialogWidth;
		public static int abc_control_corner_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_control_corner_material;
		public static int abc_control_inset_material = com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_control_inset_material;
		public static int abc_control_padding_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_control_padding_material;
		public static int abc_dialog_fixed_height_major= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_dialog_fixed_height_major;
		public static int abc_dialog_fixed_height_minor= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_dialog_fixed_height_minor;
		public static int abc_dialog_fixed_width_major= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_dialog_fixed_width_major;
		public static int abc_dialog_fixed_width_minor= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_dialog_fixed_width_minor;
		public static int abc_dialog_list_padding_vertical_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_dialog_list_padding_vertical_material;
		public static int abc_dialog_min_width_major= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_dialog_min_width_major;
		public static int abc_dialog_min_width_minor= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_dialog_min_width_minor;
		public static int abc_dialog_padding_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_dialog_padding_material;
		public static int abc_dialog_padding_top_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_dialog_padding_top_material;
		public static int abc_disabled_alpha_material_dark = com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_disabled_alpha_material_dark;
		public static int abc_disabled_alpha_material_light= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_disabled_alpha_material_light;
		public static int abc_dropdownitem_icon_width= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_dropdownitem_icon_width;
		public static int abc_dropdownitem_text_padding_left= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_dropdownitem_text_padding_left;
		public static int abc_dropdownitem_text_padding_right= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_dropdownitem_text_padding_right;
		public static int abc_edit_text_inset_bottom_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_edit_text_inset_bottom_material;
		public static int abc_edit_text_inset_horizontal_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_edit_text_inset_horizontal_material;
		public static int abc_edit_text_inset_top_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_edit_text_inset_top_material;
		public static int abc_floating_window_z= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_floating_window_z;
		public static int abc_list_item_padding_horizontal_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_list_item_padding_horizontal_material;
		public static int abc_panel_menu_list_width= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_panel_menu_list_width;
		public static int abc_search_view_preferred_width= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_search_view_preferred_width;
		public static int abc_search_view_text_min_width= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_search_view_text_min_width;
		public static int abc_seekbar_track_background_height_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_seekbar_track_background_height_material;
		public static int abc_seekbar_track_progress_height_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_seekbar_track_progress_height_material;
		public static int abc_select_dialog_padding_start_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_select_dialog_padding_start_material;
		public static int abc_switch_padding= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_switch_padding;
		public static int abc_text_size_body_1_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_text_size_body_1_material;
		public static int abc_text_size_body_2_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_text_size_body_2_material;
		public static int abc_text_size_button_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_text_size_button_material;
		public static int abc_text_size_caption_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_text_size_caption_material;
		public static int abc_text_size_display_1_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_text_size_display_1_material;
		public static int abc_text_size_display_2_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_text_size_display_2_material;		
		public static int abc_text_size_display_3_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_text_size_display_3_material;
		public static int abc_text_size_display_4_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_text_size_display_4_material;
		public static int abc_text_size_headline_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_text_size_headline_material;
		public static int abc_text_size_large_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_text_size_large_material;
		public static int abc_text_size_medium_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_text_size_medium_material;
		public static int abc_text_size_menu_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_text_size_menu_material;
		public static int abc_text_size_small_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_text_size_small_material;
		public static int abc_text_size_subhead_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_text_size_subhead_material;
		public static int abc_text_size_subtitle_material_toolbar= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_text_size_subtitle_material_toolbar;
		public static int abc_text_size_title_material= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_text_size_title_material;
		public static int abc_text_size_title_material_toolbar= com.jallazo.inblue.keyring.gto.sdk.R.dimen.abc_text_size_title_material_toolbar;

		public static int activity_horizontal_margin=com.jallazo.inblue.keyring.gto.sdk.R.dimen.activity_horizontal_margin;
		public static int activity_padding_left=com.jallazo.inblue.keyring.gto.sdk.R.dimen.activity_padding_left;
		public static int activity_padding_right=com.jallazo.inblue.keyring.gto.sdk.R.dimen.activity_padding_right;
		public static int activity_vertical_margin=com.jallazo.inblue.keyring.gto.sdk.R.dimen.activity_vertical_margin;
		public static int disabled_alpha_material_dark = com.jallazo.inblue.keyring.gto.sdk.R.dimen.disabled_alpha_material_dark;
		public static int disabled_alpha_material_light = com.jallazo.inblue.keyring.gto.sdk.R.dimen.disabled_alpha_material_light;
		public static int highlight_alpha_material_colored= com.jallazo.inblue.keyring.gto.sdk.R.dimen.highlight_alpha_material_colored;
		public static int highlight_alpha_material_dark= com.jallazo.inblue.keyring.gto.sdk.R.dimen.highlight_alpha_material_dark;
		public static int highlight_alpha_material_light= com.jallazo.inblue.keyring.gto.sdk.R.dimen.highlight_alpha_material_light;		
		
		public static int notification_large_icon_height=com.jallazo.inblue.keyring.gto.sdk.R.dimen.notification_large_icon_height;;
		public static int notification_large_icon_width=com.jallazo.inblue.keyring.gto.sdk.R.dimen.notification_large_icon_width;;
		public static int notification_subtext_size=com.jallazo.inblue.keyring.gto.sdk.R.dimen.notification_subtext_size;;
		
	}
	public static final class color {
		public static int abc_background_cache_hint_selector_material_dark=com.jallazo.inblue.keyring.gto.sdk.R.color.abc_background_cache_hint_selector_material_dark;
		public static int abc_background_cache_hint_selector_material_light=com.jallazo.inblue.keyring.gto.sdk.R.color.abc_background_cache_hint_selector_material_light;
		public static int abc_color_highlight_material=com.jallazo.inblue.keyring.gto.sdk.R.color.abc_color_highlight_material;
		public static int abc_input_method_navigation_guard=com.jallazo.inblue.keyring.gto.sdk.R.color.abc_input_method_navigation_guard;
		public static int abc_primary_text_disable_only_material_dark=com.jallazo.inblue.keyring.gto.sdk.R.color.abc_primary_text_disable_only_material_dark;		
		public static int abc_primary_text_disable_only_material_light=com.jallazo.inblue.keyring.gto.sdk.R.color.abc_primary_text_disable_only_material_light;
		public static int abc_primary_text_material_dark=com.jallazo.inblue.keyring.gto.sdk.R.color.abc_primary_text_material_dark;
		public static int abc_primary_text_material_light=com.jallazo.inblue.keyring.gto.sdk.R.color.abc_primary_text_material_light;
		public static int abc_search_url_text=com.jallazo.inblue.keyring.gto.sdk.R.color.abc_search_url_text;
		public static int abc_search_url_text_normal=com.jallazo.inblue.keyring.gto.sdk.R.color.abc_search_url_text_normal;
		public static int abc_search_url_text_pressed=com.jallazo.inblue.keyring.gto.sdk.R.color.abc_search_url_text_pressed;
		public static int abc_search_url_text_selected=com.jallazo.inblue.keyring.gto.sdk.R.color.abc_search_url_text_selected;
		public static int abc_secondary_text_material_dark=com.jallazo.inblue.keyring.gto.sdk.R.color.abc_secondary_text_material_dark;
		public static int abc_secondary_text_material_light=com.jallazo.inblue.keyring.gto.sdk.R.color.abc_secondary_text_material_light;
		public static int accent_material_dark=com.jallazo.inblue.keyring.gto.sdk.R.color.accent_material_dark;
		public static int accent_material_light=com.jallazo.inblue.keyring.gto.sdk.R.color.accent_material_light;
		public static int background_floating_material_dark=com.jallazo.inblue.keyring.gto.sdk.R.color.background_floating_material_dark;
		public static int background_floating_material_light=com.jallazo.inblue.keyring.gto.sdk.R.color.background_floating_material_light;
		public static int background_material_dark=com.jallazo.inblue.keyring.gto.sdk.R.color.background_material_dark;
		public static int background_material_light=com.jallazo.inblue.keyring.gto.sdk.R.color.background_material_light;
		public static int bright_foreground_disabled_material_dark=com.jallazo.inblue.keyring.gto.sdk.R.color.bright_foreground_disabled_material_dark;
		public static int bright_foreground_disabled_material_light=com.jallazo.inblue.keyring.gto.sdk.R.color.bright_foreground_disabled_material_light;
		public static int bright_foreground_inverse_material_dark=com.jallazo.inblue.keyring.gto.sdk.R.color.bright_foreground_inverse_material_dark;
		public static int bright_foreground_inverse_material_light=com.jallazo.inblue.keyring.gto.sdk.R.color.bright_foreground_inverse_material_light;
		public static int bright_foreground_material_dark=com.jallazo.inblue.keyring.gto.sdk.R.color.bright_foreground_material_dark;
		public static int bright_foreground_material_light=com.jallazo.inblue.keyring.gto.sdk.R.color.bright_foreground_material_light;
		public static int button_material_dark=com.jallazo.inblue.keyring.gto.sdk.R.color.button_material_dark;		
		public static int button_material_light=com.jallazo.inblue.keyring.gto.sdk.R.color.button_material_light;
		public static int colorAccent=com.jallazo.inblue.keyring.gto.sdk.R.color.colorAccent;
		public static int colorPrimary=com.jallazo.inblue.keyring.gto.sdk.R.color.colorPrimary;
		public static int colorPrimaryDark=com.jallazo.inblue.keyring.gto.sdk.R.color.colorPrimaryDark;
		public static int dim_foreground_disabled_material_dark=com.jallazo.inblue.keyring.gto.sdk.R.color.dim_foreground_disabled_material_dark;
		public static int dim_foreground_disabled_material_light=com.jallazo.inblue.keyring.gto.sdk.R.color.dim_foreground_disabled_material_light;
		public static int dim_foreground_material_dark=com.jallazo.inblue.keyring.gto.sdk.R.color.dim_foreground_material_dark;
		public static int dim_foreground_material_light=com.jallazo.inblue.keyring.gto.sdk.R.color.dim_foreground_material_light;		
		public static int foreground_material_dark=com.jallazo.inblue.keyring.gto.sdk.R.color.foreground_material_dark;
		public static int foreground_material_light=com.jallazo.inblue.keyring.gto.sdk.R.color.foreground_material_light;
		public static int highlighted_text_material_dark=com.jallazo.inblue.keyring.gto.sdk.R.color.highlighted_text_material_dark;
		public static int highlighted_text_material_light=com.jallazo.inblue.keyring.gto.sdk.R.color.highlighted_text_material_light;
		public static int hint_foreground_material_dark=com.jallazo.inblue.keyring.gto.sdk.R.color.hint_foreground_material_dark;
		public static int hint_foreground_material_light=com.jallazo.inblue.keyring.gto.sdk.R.color.hint_foreground_material_light;
		public static int material_blue_grey_800=com.jallazo.inblue.keyring.gto.sdk.R.color.material_blue_grey_800;
		public static int material_blue_grey_900=com.jallazo.inblue.keyring.gto.sdk.R.color.material_blue_grey_900;
		public static int material_blue_grey_950=com.jallazo.inblue.keyring.gto.sdk.R.color.material_blue_grey_950;
		public static int material_deep_teal_200=com.jallazo.inblue.keyring.gto.sdk.R.color.material_deep_teal_200;
		public static int material_deep_teal_500=com.jallazo.inblue.keyring.gto.sdk.R.color.material_deep_teal_500;
		public static int material_grey_100=com.jallazo.inblue.keyring.gto.sdk.R.color.material_grey_100;
		public static int material_grey_300=com.jallazo.inblue.keyring.gto.sdk.R.color.material_grey_300;
		public static int material_grey_50=com.jallazo.inblue.keyring.gto.sdk.R.color.material_grey_50;		
		public static int material_grey_600=com.jallazo.inblue.keyring.gto.sdk.R.color.material_grey_600;
		public static int material_grey_800=com.jallazo.inblue.keyring.gto.sdk.R.color.material_grey_800;
		public static int material_grey_850=com.jallazo.inblue.keyring.gto.sdk.R.color.material_grey_850;
		public static int material_grey_900=com.jallazo.inblue.keyring.gto.sdk.R.color.material_grey_900;
		public static int primary_dark_material_dark=com.jallazo.inblue.keyring.gto.sdk.R.color.primary_dark_material_dark;
		public static int primary_dark_material_light=com.jallazo.inblue.keyring.gto.sdk.R.color.primary_dark_material_light;
		public static int primary_material_dark=com.jallazo.inblue.keyring.gto.sdk.R.color.primary_material_dark;
		public static int primary_material_light=com.jallazo.inblue.keyring.gto.sdk.R.color.primary_material_light;
		public static int primary_text_default_material_dark=com.jallazo.inblue.keyring.gto.sdk.R.color.primary_text_default_material_dark;
		public static int primary_text_default_material_light=com.jallazo.inblue.keyring.gto.sdk.R.color.primary_text_default_material_light;
		public static int primary_text_disabled_material_dark=com.jallazo.inblue.keyring.gto.sdk.R.color.primary_text_disabled_material_dark;
		public static int primary_text_disabled_material_light=com.jallazo.inblue.keyring.gto.sdk.R.color.primary_text_disabled_material_light;
		public static int ripple_material_dark=com.jallazo.inblue.keyring.gto.sdk.R.color.ripple_material_dark;
		public static int ripple_material_light=com.jallazo.inblue.keyring.gto.sdk.R.color.ripple_material_light;
		public static int secondary_text_default_material_dark=com.jallazo.inblue.keyring.gto.sdk.R.color.secondary_text_default_material_dark;
		public static int secondary_text_default_material_light=com.jallazo.inblue.keyring.gto.sdk.R.color.secondary_text_default_material_light;
		public static int secondary_text_disabled_material_dark=com.jallazo.inblue.keyring.gto.sdk.R.color.secondary_text_disabled_material_dark;
		public static int secondary_text_disabled_material_light=com.jallazo.inblue.keyring.gto.sdk.R.color.secondary_text_disabled_material_light;
		public static int switch_thumb_disabled_material_dark=com.jallazo.inblue.keyring.gto.sdk.R.color.switch_thumb_disabled_material_dark;
		public static int switch_thumb_disabled_material_light=com.jallazo.inblue.keyring.gto.sdk.R.color.switch_thumb_disabled_material_light;
		public static int switch_thumb_material_dark=com.jallazo.inblue.keyring.gto.sdk.R.color.switch_thumb_material_dark;
		public static int switch_thumb_material_light=com.jallazo.inblue.keyring.gto.sdk.R.color.switch_thumb_material_light;
		public static int switch_thumb_normal_material_dark=com.jallazo.inblue.keyring.gto.sdk.R.color.switch_thumb_normal_material_dark;
		public static int switch_thumb_normal_material_light=com.jallazo.inblue.keyring.gto.sdk.R.color.switch_thumb_normal_material_light;
	}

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
