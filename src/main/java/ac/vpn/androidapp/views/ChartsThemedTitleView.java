/*
 * Provides a Leanback title bar for the charts screen that adds a themed log-scale checkbox and a
 * themed speed status text to the usual badge/title and search orb. Leanback calls it through the
 * TitleViewAdapter from getTitleViewAdapter, which forwards each call to this view. The flags
 * field and the search-listener flag decide branding and orb visibility, and every related setter
 * recomputes them. Checking the box, directly or through a click on the main container, reports
 * the new state to the UseLogarithmicScaleListener if one is set; setSpeedStatus only replaces the
 * displayed text.
 */
package ac.vpn.androidapp.views;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.fragments.ThemedAppearanceSetter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.TitleViewAdapter;

public class ChartsThemedTitleView extends FrameLayout implements TitleViewAdapter.Provider, ThemedAppearanceSetter {

    private ImageView mBadgeView;
    private TextView mTextView;
    private SearchOrbView mSearchOrbView;
    // branding (2) and search (4) views visible
    private int flags = TitleViewAdapter.FULL_VIEW_VISIBLE;
    /**
     * True only while setOnSearchClickedListener last received a non-null listener; the orb is
     * hidden otherwise.
     */
    private boolean mHasSearchListener = false;
    private FrameLayout mMainContainer;
    private ThemedCheckBox mUseLogScale;
    private ThemedTextView mSpeedStatus;
    /**
     * May stay null; the checkbox still toggles, but no one is told.
     */
    private UseLogarithmicScaleListener mUseLogarithmicScaleListener;

    public interface UseLogarithmicScaleListener {
        void onLogarithmicScaleUsed(boolean useLogarithmicScale);
    }

    public ChartsThemedTitleView(Context context) {
        this(context, null);
    }

    public ChartsThemedTitleView(Context context, AttributeSet attrs) {
        // Uses Leanback's browseTitleViewStyle theme attribute as the default style.
        this(context, attrs, R.attr.browseTitleViewStyle);
    }

    public ChartsThemedTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // All lookups below rely on ids in charts_title_view; a missing useLogScale or
        // main_container id throws a NullPointerException when the listeners are set.
        View root = LayoutInflater.from(context).inflate(R.layout.charts_title_view, this);

        mBadgeView = root.findViewById(R.id.title_badge);
        mTextView = root.findViewById(R.id.title_text);
        mSearchOrbView = root.findViewById(R.id.title_orb);
        mMainContainer = root.findViewById(R.id.main_container);
        mUseLogScale = root.findViewById(R.id.useLogScale);
        mSpeedStatus = root.findViewById(R.id.speedStatus);

        mUseLogScale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mUseLogarithmicScaleListener != null) {
                    // Passes the raw checked state, so true means logarithmic scale and false
                    // means linear; the label itself never changes here.
                    mUseLogarithmicScaleListener.onLogarithmicScaleUsed(isChecked);
                }
            }
        });

        mMainContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling triggers the checked-change listener, so the whole container acts as
                // the checkbox's click target.
                mUseLogScale.toggle();
            }
        });

        // Lets children draw beyond this view's padding and bounds.
        setClipToPadding(false);
        setClipChildren(false);
    }

    /**
     * Set title text for this View.
     */
    public void setTitle(CharSequence title) {
        mTextView.setText(title);
        // Switches between badge and text without reading flags, so this can reveal branding even
        // when bit 2 is cleared.
        updateBadgeVisibility();
    }

    /**
     * Return the title text for this View.
     *
     * @return The current title text
     */
    public CharSequence getTitle() {
        return mTextView.getText();
    }

    /**
     * Set a drawable for the badge.
     *
     * @param drawable The Drawable used for a title view.
     */
    public void setBadgeDrawable(Drawable drawable) {
        mBadgeView.setImageDrawable(drawable);
        // A null drawable hides the badge and shows the text instead.
        updateBadgeVisibility();
    }

    /**
     * Return the drawable used for a title view.
     *
     * @return The Drawable currently used.
     */
    public Drawable getBadgeDrawable() {
        return mBadgeView.getDrawable();
    }

    /**
     * Set the click listener that will be invoked when the search affordance is clicked.
     *
     * @param listener Click listener to be invoked
     */
    public void setOnSearchClickedListener(View.OnClickListener listener) {
        // Updated before the visibility update, which reads this field.
        mHasSearchListener = listener != null;
        mSearchOrbView.setOnOrbClickedListener(listener);
        updateSearchOrbViewVisiblity();
    }

    /**
     * Return the view that draws search affordance.
     *
     * @return the view that draws search affordance.
     */
    public View getSearchAffordanceView() {
        return mSearchOrbView;
    }

    /**
     * Updates the colors for the search affordance in unfocused state.
     *
     * @param colors SearchAffordance colors to be set.
     */
    public void setSearchAffordanceColors(SearchOrbView.Colors colors) {
        mSearchOrbView.setOrbColors(colors);
    }

    /**
     * Retrieves current colors for the search affordance in unfocused state.
     *
     * @return SearchAffordance colors
     */
    public SearchOrbView.Colors getSearchAffordanceColors() {
        return mSearchOrbView.getOrbColors();
    }

    public void enableAnimation(boolean enable) {
        // Animates only if requested and the orb currently has focus; otherwise the colour
        // animation is turned off.
        mSearchOrbView.enableOrbColorAnimation(enable && mSearchOrbView.hasFocus());
    }

    /**
     * Shows or hides requested components.
     *
     * @param flags A set of flags for hide/show
     */
    public void updateComponentsVisibility(int flags) {
        // Kept so that later listener changes re-evaluate the orb. For example, flags 2 shows
        // branding (2&2=2) but hides the orb (2&4=0) even with a listener.
        this.flags = flags;
        // 2: branding view visible
        if ((flags & TitleViewAdapter.BRANDING_VIEW_VISIBLE) == TitleViewAdapter.BRANDING_VIEW_VISIBLE) {
            updateBadgeVisibility();
        } else {
            mBadgeView.setVisibility(View.GONE);
            mTextView.setVisibility(View.GONE);
        }
        updateSearchOrbViewVisiblity();
    }

    private void updateSearchOrbViewVisiblity() {
        // 4: search view visible
        final boolean barShown = mHasSearchListener && ((flags & TitleViewAdapter.SEARCH_VIEW_VISIBLE) == TitleViewAdapter.SEARCH_VIEW_VISIBLE);
        // INVISIBLE keeps the orb's layout space, unlike the GONE used for branding.
        mSearchOrbView.setVisibility(barShown ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateBadgeVisibility() {
        // Leaves exactly one of badge and text VISIBLE, preferring the badge when it has a
        // drawable.
        if (mBadgeView.getDrawable() != null) {
            mBadgeView.setVisibility(VISIBLE);
            mTextView.setVisibility(GONE);
        } else {
            mBadgeView.setVisibility(GONE);
            mTextView.setVisibility(VISIBLE);
        }
    }

    /**
     * Initialized with the instance. Each override delegates to the outer view, so Leanback and
     * direct callers take the same path.
     */
    private final TitleViewAdapter mTitleViewAdapter = new TitleViewAdapter() {
        @Override
        public View getSearchAffordanceView() {
            return ChartsThemedTitleView.this.getSearchAffordanceView();
        }

        @Override
        public void setOnSearchClickedListener(OnClickListener listener) {
            ChartsThemedTitleView.this.setOnSearchClickedListener(listener);
        }

        @Override
        public void setAnimationEnabled(boolean enable) {
            ChartsThemedTitleView.this.enableAnimation(enable);
        }

        @Override
        public Drawable getBadgeDrawable() {
            return ChartsThemedTitleView.this.getBadgeDrawable();
        }

        @Override
        public SearchOrbView.Colors getSearchAffordanceColors() {
            return ChartsThemedTitleView.this.getSearchAffordanceColors();
        }

        @Override
        public CharSequence getTitle() {
            return ChartsThemedTitleView.this.getTitle();
        }

        @Override
        public void setBadgeDrawable(Drawable drawable) {
            ChartsThemedTitleView.this.setBadgeDrawable(drawable);
        }

        @Override
        public void setSearchAffordanceColors(SearchOrbView.Colors colors) {
            ChartsThemedTitleView.this.setSearchAffordanceColors(colors);
        }

        @Override
        public void setTitle(CharSequence titleText) {
            ChartsThemedTitleView.this.setTitle(titleText);
        }

        @Override
        public void updateComponentsVisibility(int flags) {
            ChartsThemedTitleView.this.updateComponentsVisibility(flags);
        }
    };

    @Override
    public TitleViewAdapter getTitleViewAdapter() {
        return mTitleViewAdapter;
    }

    @Override
    public void setThemedAppearance(int themeMode) {
        // Each child is themed only if it was found; the badge, text and orb are left untouched.
        if (mUseLogScale != null) {
            mUseLogScale.setThemedAppearance(themeMode);
        }
        if (mSpeedStatus != null) {
            mSpeedStatus.setThemedAppearance(themeMode);
        }
    }

    public void setUseLogarithmicListener(UseLogarithmicScaleListener listener) {
        mUseLogarithmicScaleListener = listener;
    }

    /**
     * Sets the text as given, with no formatting; null checks keep this a no-op if the view is
     * absent.
     */
    public void setSpeedStatus(String status) {
        if (mSpeedStatus != null) {
            mSpeedStatus.setText(status);
        }
    }
}
