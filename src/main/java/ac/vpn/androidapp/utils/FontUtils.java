package ac.vpn.androidapp.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * The fonts under assets/fonts, by the number that views give in their "font" attribute. 14 is the text
 * font of the TV's row headers, error screens and log buttons.
 */
public final class FontUtils {

    private static final Map<Integer, String> FONT_MAP = new HashMap<>();
    private static final Map<String, Typeface> FONTS = new HashMap<>();

    static {
        FONT_MAP.put(14, "DejaVuSans.ttf");
    }

    private FontUtils() {
    }

    public static Map<Integer, String> getFontMap() {
        return FONT_MAP;
    }

    /** @return the font loaded once from assets/fonts, or null (the default font) for no name */
    public static synchronized Typeface getFont(Context context, String fontName) {
        if (fontName == null) {
            return null;
        }
        Typeface font = FONTS.get(fontName);
        if (font == null) {
            font = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/" + fontName);
            FONTS.put(fontName, font);
        }
        return font;
    }
}
