package com.velrario;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int font = 2130903425;
        public static final int fontProviderAuthority = 2130903427;
        public static final int fontProviderCerts = 2130903428;
        public static final int fontProviderFetchStrategy = 2130903429;
        public static final int fontProviderFetchTimeout = 2130903430;
        public static final int fontProviderPackage = 2130903431;
        public static final int fontProviderQuery = 2130903432;
        public static final int fontStyle = 2130903433;
        public static final int fontWeight = 2130903435;

        private attr() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;

        private bool() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131034331;
        public static final int notification_icon_bg_color = 2131034332;
        public static final int ripple_material_light = 2131034354;
        public static final int secondary_text_default_material_light = 2131034356;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099738;
        public static final int compat_button_inset_vertical_material = 2131099739;
        public static final int compat_button_padding_horizontal_material = 2131099740;
        public static final int compat_button_padding_vertical_material = 2131099741;
        public static final int compat_control_corner_material = 2131099742;
        public static final int notification_action_icon_size = 2131099980;
        public static final int notification_action_text_size = 2131099981;
        public static final int notification_big_circle_margin = 2131099982;
        public static final int notification_content_margin_start = 2131099983;
        public static final int notification_large_icon_height = 2131099984;
        public static final int notification_large_icon_width = 2131099985;
        public static final int notification_main_column_padding_top = 2131099986;
        public static final int notification_media_narrow_margin = 2131099987;
        public static final int notification_right_icon_size = 2131099988;
        public static final int notification_right_side_padding_top = 2131099989;
        public static final int notification_small_icon_background_padding = 2131099990;
        public static final int notification_small_icon_size_as_large = 2131099991;
        public static final int notification_subtext_size = 2131099992;
        public static final int notification_top_pad = 2131099993;
        public static final int notification_top_pad_large_text = 2131099994;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int ic_sdl = 2131165360;
        public static final int notification_action_background = 2131165436;
        public static final int notification_bg = 2131165437;
        public static final int notification_bg_low = 2131165438;
        public static final int notification_bg_low_normal = 2131165439;
        public static final int notification_bg_low_pressed = 2131165440;
        public static final int notification_bg_normal = 2131165441;
        public static final int notification_bg_normal_pressed = 2131165442;
        public static final int notification_icon_background = 2131165443;
        public static final int notification_template_icon_bg = 2131165444;
        public static final int notification_template_icon_low_bg = 2131165445;
        public static final int notification_tile_bg = 2131165446;
        public static final int notify_panel_notification_icon_bg = 2131165447;
        public static final int sdl_lockscreen_icon = 2131165455;
        public static final int sdl_tray_icon = 2131165473;
        public static final int transparent = 2131165514;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131230788;
        public static final int action_divider = 2131230791;
        public static final int action_image = 2131230793;
        public static final int action_text = 2131230806;
        public static final int actions = 2131230808;
        public static final int async = 2131230822;
        public static final int blocking = 2131230834;
        public static final int chronometer = 2131230862;
        public static final int device_image = 2131230891;
        public static final int forever = 2131230924;
        public static final int icon = 2131230986;
        public static final int icon_group = 2131230987;
        public static final int info = 2131231017;
        public static final int italic = 2131231019;
        public static final int line1 = 2131231075;
        public static final int line3 = 2131231076;
        public static final int lockscreen_image = 2131231095;
        public static final int lockscreen_linear_layout = 2131231096;
        public static final int lockscreen_relative_layout = 2131231097;
        public static final int lockscreen_text = 2131231098;
        public static final int normal = 2131231141;
        public static final int notification_background = 2131231142;
        public static final int notification_main_column = 2131231143;
        public static final int notification_main_column_container = 2131231144;
        public static final int right_icon = 2131231180;
        public static final int right_side = 2131231181;
        public static final int text = 2131231281;
        public static final int text2 = 2131231282;
        public static final int time = 2131231299;
        public static final int title = 2131231300;

        private id() {
        }
    }

    public static final class integer {
        public static final int sdl_router_service_version_value = 2131296277;
        public static final int status_bar_notification_info_maxnum = 2131296279;

        private integer() {
        }
    }

    public static final class layout {
        public static final int activity_sdllock_screen = 2131427374;
        public static final int notification_action = 2131427434;
        public static final int notification_action_tombstone = 2131427435;
        public static final int notification_template_custom_big = 2131427442;
        public static final int notification_template_icon_group = 2131427443;
        public static final int notification_template_part_chronometer = 2131427447;
        public static final int notification_template_part_time = 2131427448;

        private layout() {
        }
    }

    public static final class string {
        public static final int SDL_LIB_VERSION = 2131820544;
        public static final int default_lockscreen_warning_message = 2131820781;
        public static final int lockscreen_device_image_description = 2131823819;
        public static final int lockscreen_image_description = 2131823820;
        public static final int lockscreen_text = 2131823821;
        public static final int sdl_router_service_is_custom_name = 2131824005;
        public static final int sdl_router_service_version_name = 2131824006;
        public static final int status_bar_notification_info_overflow = 2131824032;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131886440;
        public static final int TextAppearance_Compat_Notification_Info = 2131886441;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131886443;
        public static final int TextAppearance_Compat_Notification_Time = 2131886446;
        public static final int TextAppearance_Compat_Notification_Title = 2131886448;
        public static final int Widget_Compat_NotificationActionContainer = 2131886684;
        public static final int Widget_Compat_NotificationActionText = 2131886685;

        private style() {
        }
    }

    public static final class styleable {
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;

        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;

        public static final int[] FontFamily = {
                R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy,
                R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery
        };

        public static final int[] FontFamilyFont = {
                16844082, 16844083, 16844095,
                16844143, 16844144, 2130903425, 2130903433,
                2130903434, 2130903435, 2130903900
        };

        private styleable() {
        }
    }

    public static final class xml {
        public static final int accessory_filter = 2132017152;

        private xml() {
        }
    }
}
