// Stand-in for the Crisp chat SDK's ThemeManager (the SDK and the website settings that Crisp's
// servers hold can't be had here): every website has the default theme colour.
package im.crisp.client.internal.theme;

import android.content.Context;
import android.graphics.Color;

public final class ThemeManager {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public ThemeColor getThemeColor(Context context, String websiteId) {
            return ThemeColor.DEFAULT;
        }
    }

    public enum ThemeColor {
        DEFAULT(Color.rgb(0x19, 0x72, 0xf5));

        private final int regular;

        ThemeColor(int regular) {
            this.regular = regular;
        }

        public int getRegular(Context context, String websiteId) {
            return regular;
        }
    }
}
