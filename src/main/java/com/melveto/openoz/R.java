package com.melveto.openoz;

/**
 * Class containing references to all resources of the current app.
 *
 * For example, the "ic_launcher" resource of type "drawable" can be accessed from java using "R.drawable.ic_launcher".
 */
public final class R {

    /**
     * Resources category "drawable".
     */
    public static final class drawable {

        /**
         * A drawable image.
         */
        public static final int ic_launcher = 2131230986;

        /**
         * No constructor.
         */
        private drawable() {
        }

    }

    /**
     * Resources category "string".
     */
    public static final class string {

        /**
         * The name of the app.
         */
        public static final int app_name = 2131689519;

        /**
         * No constructor.
         */
        private string() {
        }

    }

    /**
     * Resources category "style".
     */
    public static final class style {
        /**
         * Base application theme (default).
         */
        public static final int AppBaseTheme = 2131755014;

        /**
         * Application theme (based on the base application theme).
         */
        public static final int AppTheme = 2131755015;

        /**
         * No constructor.
         */
        private style() {
        }

    }

    /**
     * No constructor.
     */
    private R() {
    }

}
