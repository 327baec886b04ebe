/*
 * Drives a leanback BackgroundManager attached to an activity's window. It picks light or dark
 * color and drawable resource ids by theme and cycles through each list in order. Builder collects
 * the per-theme id lists and an optional interval, and build() attaches the manager and prepares a
 * Handler runnable. restore() applies the next background for the current theme and, when the
 * interval is positive, posts the runnable, which reapplies and reposts itself until release()
 * removes it. Background keeps an untouched queue of ids and a working queue refilled from it when
 * drained, giving round-robin order.
 */
package ac.vpn.androidapp.themed.wrappers;

import ac.vpn.androidapp.utils.CommonUtilities;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.leanback.app.BackgroundManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class BackgroundManagerThemedWrapper {
    private Context mContext;
    private BackgroundManager mBackgroundManager;
    private Long backgroundChangeIntervalInMillis;
    /**
     * Each holds the ids for one theme and kind; an empty list gives a Background with null
     * queues, so canCarousel is false and that kind is skipped.
     */
    private Background<Integer> lightColor, darkColor, lightDrawable, darkDrawable;
    private Handler mHandler;
    private Runnable mRunnable;

    private BackgroundManagerThemedWrapper(Builder builder) {
        mContext = builder.activity;
        mBackgroundManager = BackgroundManager.getInstance(builder.activity);
        // setThemedDrawable returns early unless the manager is attached, so this attach must
        // happen before any background change.
        mBackgroundManager.attach(builder.activity.getWindow());
        lightColor = new Background<>(builder.lightColorResIds);
        darkColor = new Background<>(builder.darkColorResIds);
        lightDrawable = new Background<>(builder.lightDrawableResIds);
        darkDrawable = new Background<>(builder.darkDrawableResIds);
        backgroundChangeIntervalInMillis = builder.backgroundChangeIntervalInMillis;
        initBackgroundChangeEngine();
    }

    private void initBackgroundChangeEngine() {
        // The no-argument Handler binds to the constructing thread's looper, so build() must run
        // on a thread that has one, and the runnable executes there.
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // The theme is read again on every tick, so a theme switch shows up at the next
                // change without rebuilding.
                setThemedDrawable(CommonUtilities.getTheme(mContext));
                postBackgroundChange();
            }
        };
    }

    private void postBackgroundChange() {
        if (this.mHandler == null || this.mRunnable == null) {
            return;
        }
        // The Builder leaves the interval null unless setBackgroundChangeIntervalInMillis is
        // called, which means one change and no rescheduling.
        if (this.backgroundChangeIntervalInMillis == null || this.backgroundChangeIntervalInMillis <= 0L) {
            return;
        }

        mHandler.postDelayed(mRunnable, backgroundChangeIntervalInMillis);
    }

    /**
     * Applies one background at once, then starts the timed chain if an interval is set; pair it
     * with release() so pending posts are removed.
     */
    public void restore() {
        setThemedDrawable(CommonUtilities.getTheme(mContext));
        postBackgroundChange();
    }

    /**
     * Removing mRunnable drops any pending post, which stops the self-reposting chain started by
     * restore().
     */
    public void release() {
        mBackgroundManager.release();
        mHandler.removeCallbacks(mRunnable);
    }

    public void setThemedDrawable(int theme) {
        if (mBackgroundManager == null || !mBackgroundManager.isAttached()) {
            return;
        }

        Background<Integer> bgColor = getThemedColorBackground(theme);
        Background<Integer> bgDrawable = getThemedDrawableBackground(theme);
        if (bgColor == null && bgDrawable == null) {
            return;
        }

        Integer color = null;
        Drawable drawable = null;
        // Each call polls one id from each queue, so colors and drawables advance together; a kind
        // with no ids is left as it is.
        if (bgColor != null && bgColor.canCarousel()) {
            color = ContextCompat.getColor(mContext, bgColor.getNext());
        }

        // color is only non-null when bgColor exists, so this just skips setColor when the next
        // color equals the one already shown.
        if (color != null && (color != mBackgroundManager.getColor() && bgColor.canCarousel())) {
            mBackgroundManager.setColor(color);
        }

        if (bgDrawable != null && bgDrawable.canCarousel()) {
            drawable = ContextCompat.getDrawable(mContext, bgDrawable.getNext());
        }

        // drawable is only non-null when bgDrawable can carousel, so any resolved drawable
        // replaces the current one.
        if (drawable != null && (mBackgroundManager.getDrawable() == null || bgDrawable.canCarousel())) {
            mBackgroundManager.setDrawable(drawable);
        }
    }

    // Theme value 1 selects the light variant, anything else the dark one.
    private Background<Integer> getThemedDrawableBackground(int theme) {
        if (theme != 1) {
            return darkDrawable;
        }
        return lightDrawable;
    }

    private Background<Integer> getThemedColorBackground(int theme) {
        if (theme != 1) {
            return darkColor;
        }
        return lightColor;
    }

    /**
     * All four lists start empty. The single setters replace both lists of a kind, while the multi
     * setters ignore a null or empty argument and keep the earlier ids for that theme.
     */
    public static final class Builder {
        private Activity activity;

        private List<Integer> lightColorResIds, darkColorResIds;
        private List<Integer> lightDrawableResIds, darkDrawableResIds;
        private Long backgroundChangeIntervalInMillis;

        public Builder(Activity activity) {
            this.activity = activity;
            lightDrawableResIds = new ArrayList<>();
            darkDrawableResIds = new ArrayList<>();
            lightColorResIds = new ArrayList<>();
            darkColorResIds = new ArrayList<>();
        }

        /**
         * One id per theme means getNext returns the same id every time, so the color stays fixed.
         */
        public Builder setThemedSingleColor(@ColorRes int lightResId, @ColorRes int darkResId) {
            clearOrInitList(lightColorResIds);
            clearOrInitList(darkColorResIds);
            lightColorResIds.add(lightResId);
            darkColorResIds.add(darkResId);
            return this;
        }

        public Builder setThemedSingleDrawable(@DrawableRes int lightResId, @DrawableRes int darkResId) {
            clearOrInitList(lightDrawableResIds);
            clearOrInitList(darkDrawableResIds);
            lightDrawableResIds.add(lightResId);
            darkDrawableResIds.add(darkResId);
            return this;
        }

        public Builder setThemedMultiColors(List<Integer> lightResIds, List<Integer> darkResIds) {
            if (lightResIds != null && !lightResIds.isEmpty()) {
                clearOrInitList(lightColorResIds);
                lightColorResIds.addAll(lightResIds);
            }
            if (darkResIds != null && !darkResIds.isEmpty()) {
                clearOrInitList(darkColorResIds);
                darkColorResIds.addAll(darkResIds);
            }
            return this;
        }

        public Builder setThemedMultiDrawables(List<Integer> lightResIds, List<Integer> darkResIds) {
            if (lightResIds != null && !lightResIds.isEmpty()) {
                clearOrInitList(lightDrawableResIds);
                lightDrawableResIds.addAll(lightResIds);
            }
            if (darkResIds != null && !darkResIds.isEmpty()) {
                clearOrInitList(darkDrawableResIds);
                darkDrawableResIds.addAll(darkResIds);
            }
            return this;
        }

        public Builder setThemedMultiDrawables(Integer[] lightResIds, Integer[] darkResIds) {
            if (lightResIds != null && lightResIds.length > 0) {
                clearOrInitList(lightDrawableResIds);
                lightDrawableResIds.addAll(Arrays.asList(lightResIds));
            }
            if (darkResIds != null && darkResIds.length > 0) {
                clearOrInitList(darkDrawableResIds);
                darkDrawableResIds.addAll(Arrays.asList(darkResIds));
            }
            return this;
        }

        public Builder setBackgroundChangeIntervalInMillis(long backgroundChangeIntervalInMillis) {
            this.backgroundChangeIntervalInMillis = backgroundChangeIntervalInMillis;
            return this;
        }

        public BackgroundManagerThemedWrapper build() {
            return new BackgroundManagerThemedWrapper(this);
        }

        private void clearOrInitList(List<?> list) {
            if (list != null) {
                list.clear();
            } else {
                list = new ArrayList<>();
            }
        }
    }

    /**
     * Example: ids [A, B, C] give A, B, C from getNext; then current is empty, gets refilled from
     * initial, and A comes next.
     */
    private static final class Background<T> {
        private Queue<T> initial;
        private Queue<T> current;

        Background(List<T> resIds) {
            if (resIds == null || resIds.isEmpty()) {
                return;
            }

            initial = new ArrayBlockingQueue<>(resIds.size());
            initial.addAll(resIds);

            // Polling works on this copy so initial keeps the full list for refills.
            current = new ArrayBlockingQueue<>(initial.size());
            current.addAll(initial);
        }

        /**
         * Returns null when no ids were given; callers check canCarousel first.
         */
        public T getNext() {
            if (initial == null || initial.isEmpty()) {
                return null;
            }

            if (current == null) {
                current = new ArrayBlockingQueue<>(initial.size());
            }

            if (current.isEmpty()) {
                current.addAll(initial);
            }

            return current.poll();
        }

        boolean canCarousel() {
            return initial != null && initial.size() > 0;
        }
    }
}
