/*
 * Holds app-wide constants: five list colour resource ids in a fixed order, prebuilt Crouton
 * banner styles, and a set of backend response statuses. Each style constant builds its Style
 * once, when the enum is loaded, and hands out that same object afterwards.
 */
package com.obvaria.schoolbustracker.supervisor.util;

import com.obvaria.schoolbustracker.supervisor.demo.R;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Style;

public class Consts {

    public static String SUPPORT_EMAIL = "help@vendor.example";
    // 5 blue, green, purple, red, yellow
    public static final int[] LIST_COLOR_RES_ID = {
        R.color.color_list_blue,
        R.color.color_list_green,
        R.color.color_list_purple,
        R.color.color_list_red,
        R.color.color_list_yellow,
    };

    /**
     * Each constant pairs a background colour resource with a display time in milliseconds.
     * SHORTER and SHORT both use 1000, LONG uses 5000 and LONGER uses 10000. INFINITE passes the
     * library's infinite-duration constant.
     */
    public enum CroutonStyle {
        WARN_SHORTER(R.color.crouton_style_bg_warning, 1000),
        WARN_SHORT(R.color.crouton_style_bg_warning, 1000),
        WARN_LONG(R.color.crouton_style_bg_warning, 5000),
        WARN_LONGER(R.color.crouton_style_bg_warning, 10000),
        WARN_INFINITE(R.color.crouton_style_bg_warning, Configuration.DURATION_INFINITE),

        ALERT_SHORTER(R.color.crouton_style_bg_alert, 1000),
        ALERT_SHORT(R.color.crouton_style_bg_alert, 1000),
        ALERT_LONG(R.color.crouton_style_bg_alert, 5000),
        ALERT_LONGER(R.color.crouton_style_bg_alert, 10000),
        ALERT_INFINITE(R.color.crouton_style_bg_alert, Configuration.DURATION_INFINITE),

        CONFIRM_SHORTER(R.color.crouton_style_bg_confirm, 1000),
        CONFIRM_SHORT(R.color.crouton_style_bg_confirm, 1000),
        CONFIRM_LONG(R.color.crouton_style_bg_confirm, 5000),
        CONFIRM_LONGER(R.color.crouton_style_bg_confirm, 10000),
        CONFIRM_INFINITE(R.color.crouton_style_bg_confirm, Configuration.DURATION_INFINITE),

        INFO_SHORTER(R.color.crouton_style_bg_info, 1000),
        INFO_SHORT(R.color.crouton_style_bg_info, 1000),
        INFO_LONG(R.color.crouton_style_bg_info, 5000),
        INFO_LONGER(R.color.crouton_style_bg_info, 10000),
        INFO_INFINITE(R.color.crouton_style_bg_info, Configuration.DURATION_INFINITE);

        private Style croutonStyle;

        /**
         * Runs once per constant. The font path comes from FontUtils, for example
         * "fonts/Lato-Bold.ttf", and the padding comes from a dimension resource, so changing
         * either one affects every style.
         */
        CroutonStyle(int resBackgroundColorId, int durationInMs) {
            croutonStyle = new Style.Builder()
                    .setPaddingDimensionResId(R.dimen.crouton_padding)
                    .setBackgroundColor(resBackgroundColorId)
                    .setFontName(FontUtils.Font.LATO_BOLD.getFontFullAssetsPath())
                    .setConfiguration(new Configuration.Builder()
                            .setDuration(durationInMs)
                            .build())
                    .build();
        }

        /**
         * Returns the Style built in the constructor rather than a new one.
         */
        public Style getStyle() {
            return croutonStyle;
        }


    }

    /**
     * Plain outcome labels with no codes or methods attached. The numeric suffixes only name the
     * HTTP statuses 200, 400, 401 and 403.
     */
    public enum BackendResponseStatus {
        NETWORK_NOT_AVAILABLE,
        CONNECTION_ERROR,
        UNKNOWN_STATUS,
        SUCCESS_200,
        BAD_REQUEST_400,
        UNAUTHORIZED_401,
        FORBIDDEN_403,
    }

}
