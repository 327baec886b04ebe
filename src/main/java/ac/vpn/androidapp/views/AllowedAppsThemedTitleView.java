/*
 * Provides a Leanback title bar for the allowed-apps screen that holds a themed default-allow
 * checkbox beside the usual badge/title and search orb. Leanback drives it through the
 * TitleViewAdapter returned by getTitleViewAdapter, whose methods forward to this view's public
 * methods. Branding and search visibility come from the flags field and the search-listener flag,
 * and they are recomputed when the title, badge, listener or flags change. A checkbox change,
 * whether from the box or from a click on the main container, first swaps the label and then
 * notifies the DefaultAllowListener if one is set.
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

public class AllowedAppsThemedTitleView extends FrameLayout implements TitleViewAdapter.Provider, ThemedAppearanceSetter {

    private ImageView mBadgeView;
    private TextView mTextView;
    private SearchOrbView mSearchOrbView;
    // branding (2) and search (4) views visible
    private int flags = TitleViewAdapter.FULL_VIEW_VISIBLE;
    /**
     * Set by setOnSearchClickedListener; the orb can be shown only while a non-null listener is
     * registered.
     */
    private boolean mHasSearchListener = false;
    private FrameLayout mMainContainer;
    private ThemedCheckBox mDefaultAllow;
    /**
     * Optional; while it is null, checkbox changes only update the label.
     */
    private DefaultAllowListener mDefaultAllowListener;

    public interface DefaultAllowListener {
        void onTitleCheckedChanged(boolean isChecked);
    }

    public AllowedAppsThemedTitleView(Context context) {
        this(context, null);
    }

    public AllowedAppsThemedTitleView(Context context, AttributeSet attrs) {
        // Uses Leanback's browseTitleViewStyle theme attribute as the default style.
        this(context, attrs, R.attr.browseTitleViewStyle);
    }

    public AllowedAppsThemedTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflates into this FrameLayout. Every lookup below depends on ids in
        // allowed_apps_title_view, and a missing default_allow or main_container id fails with a
        // NullPointerException when the listeners are attached.
        View root = LayoutInflater.from(context).inflate(R.layout.allowed_apps_title_view, this);

        mBadgeView = root.findViewById(R.id.title_badge);
        mTextView = root.findViewById(R.id.title_text);
        mSearchOrbView = root.findViewById(R.id.title_orb);
        mMainContainer = root.findViewById(R.id.main_container);
        mDefaultAllow = root.findViewById(R.id.default_allow);
        mDefaultAllow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The label changes before the listener runs, so the listener already sees the new
                // text.
                changeDisallowText(isChecked);
                if (mDefaultAllowListener != null) {
                    mDefaultAllowListener.onTitleCheckedChanged(isChecked);
                }
            }
        });

        mMainContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling fires the checked-change listener above, so a click anywhere in the
                // container acts like a click on the box.
                mDefaultAllow.toggle();
            }
        });

        // Lets children draw outside this view's padding and bounds.
        setClipToPadding(false);
        setClipChildren(false);
    }

    /**
     * Set title text for this View.
     */
    public void setTitle(CharSequence title) {
        mTextView.setText(title);
        // Recomputes badge versus text without consulting flags, so it can show branding even
        // after flags cleared bit 2.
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
        // A non-null drawable makes the badge replace the text; null brings the text back.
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
        // Recorded before the orb update, which reads this field.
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
        // Animation runs only when it is requested and the orb has focus; enable=true on an
        // unfocused orb still switches it off.
        mSearchOrbView.enableOrbColorAnimation(enable && mSearchOrbView.hasFocus());
    }

    /**
     * Shows or hides requested components.
     *
     * @param flags A set of flags for hide/show
     */
    public void updateComponentsVisibility(int flags) {
        // Stored so that later search-listener changes re-check the orb against these flags. For
        // example, 6 shows branding (6&2=2) and the orb if a listener exists (6&4=4), while 4
        // hides both badge and text.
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
        // INVISIBLE rather than GONE keeps the orb's space in the layout.
        mSearchOrbView.setVisibility(barShown ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateBadgeVisibility() {
        // Afterwards exactly one of the two is VISIBLE: the badge if it holds a drawable,
        // otherwise the text.
        if (mBadgeView.getDrawable() != null) {
            mBadgeView.setVisibility(VISIBLE);
            mTextView.setVisibility(GONE);
        } else {
            mBadgeView.setVisibility(GONE);
            mTextView.setVisibility(VISIBLE);
        }
    }

    /**
     * Created with the instance, before the constructor body runs. Every call delegates to the
     * outer view, so Leanback and app code share one code path.
     */
    private final TitleViewAdapter mTitleViewAdapter = new TitleViewAdapter() {
        @Override
        public View getSearchAffordanceView() {
            return AllowedAppsThemedTitleView.this.getSearchAffordanceView();
        }

        @Override
        public void setOnSearchClickedListener(OnClickListener listener) {
            AllowedAppsThemedTitleView.this.setOnSearchClickedListener(listener);
        }

        @Override
        public void setAnimationEnabled(boolean enable) {
            AllowedAppsThemedTitleView.this.enableAnimation(enable);
        }

        @Override
        public Drawable getBadgeDrawable() {
            return AllowedAppsThemedTitleView.this.getBadgeDrawable();
        }

        @Override
        public SearchOrbView.Colors getSearchAffordanceColors() {
            return AllowedAppsThemedTitleView.this.getSearchAffordanceColors();
        }

        @Override
        public CharSequence getTitle() {
            return AllowedAppsThemedTitleView.this.getTitle();
        }

        @Override
        public void setBadgeDrawable(Drawable drawable) {
            AllowedAppsThemedTitleView.this.setBadgeDrawable(drawable);
        }

        @Override
        public void setSearchAffordanceColors(SearchOrbView.Colors colors) {
            AllowedAppsThemedTitleView.this.setSearchAffordanceColors(colors);
        }

        @Override
        public void setTitle(CharSequence titleText) {
            AllowedAppsThemedTitleView.this.setTitle(titleText);
        }

        @Override
        public void updateComponentsVisibility(int flags) {
            AllowedAppsThemedTitleView.this.updateComponentsVisibility(flags);
        }
    };

    @Override
    public TitleViewAdapter getTitleViewAdapter() {
        return mTitleViewAdapter;
    }

    @Override
    public void setThemedAppearance(int themeMode) {
        // Only the checkbox is themed; the badge, text and orb keep their own styling.
        if (mDefaultAllow != null) {
            mDefaultAllow.setThemedAppearance(themeMode);
        }
    }

    public void setDefaultAllowListener(DefaultAllowListener listener) {
        mDefaultAllowListener = listener;
    }

    public void changeDisallowText(boolean isSelected) {
        if (mDefaultAllow != null) {
            // Checked shows the disallow string and unchecked shows the allow string. Nothing
            // calls this during construction, so the first label comes from the layout.
            mDefaultAllow.setText(getContext().getString(isSelected ? R.string.tv_vpn_disallow_radio : R.string.tv_vpn_allow_radio));
        }
    }
}
