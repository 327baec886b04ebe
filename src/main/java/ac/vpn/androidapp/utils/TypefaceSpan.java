/*
 * Text span that draws with a font loaded from the app's assets under fonts/, keyed by file name
 * in a static LRU cache of 24 Typefaces shared by every span. Measuring and drawing both set the
 * same typeface and the subpixel flag, so text is laid out with the metrics it is drawn with.
 */
package ac.vpn.androidapp.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

public class TypefaceSpan extends MetricAffectingSpan {

    private static LruCache<String, Typeface> sTypefaceCache = new LruCache<String, Typeface>(24);
    private Typeface mTypeface;

    public TypefaceSpan(Context context, String typefaceName) {
        mTypeface = sTypefaceCache.get(typefaceName);
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                    String.format("fonts/%s", typefaceName));

            // Cache the loaded Typeface
            sTypefaceCache.put(typefaceName, mTypeface);
        }
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(mTypeface);

        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint p) {
        p.setTypeface(mTypeface);

        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    public Typeface getTypeface() {
        return mTypeface;
    }
}
