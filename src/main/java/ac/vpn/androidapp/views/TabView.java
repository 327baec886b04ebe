package ac.vpn.androidapp.views;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.CommonUtilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class TabView extends LinearLayout {

    private ThemedIsoscelesTriangle itSelectedIndicator;
    private ThemedView vLeft;
    private ThemedView vNotSelectedIndicator;
    private ThemedView vRight;
    private ThemedView vSelectedIndicator;
    private ThemedLinearLayout llContentContainer;
    private ThemedTextView tvTitle;
    private ThemedImageView ivIcon;
    private ThemedImageView ivNewIndicator;

    public TabView(Context context) {
        super(context);
        init();
    }

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TabView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Initializes the view, setting its layout orientation to vertical and inflating the main
     * layout XML. It then finds and stores references to all the child view components.
     */
    private void init() {
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        inflate(getContext(), R.layout.tab_view, this);
        vLeft = findViewById(R.id.vLeft);
        vRight = findViewById(R.id.vRight);
        itSelectedIndicator = findViewById(R.id.itSelectedIndicator);
        vNotSelectedIndicator = findViewById(R.id.vNotSelectedIndicator);
        vSelectedIndicator = findViewById(R.id.vSelectedIndicator);
        llContentContainer = findViewById(R.id.llContentContainer);
        ivIcon = findViewById(R.id.ivIcon);
        ivNewIndicator = findViewById(R.id.ivNewIndicator);
        tvTitle = findViewById(R.id.tvTitle);
        itSelectedIndicator.setVisibility(INVISIBLE);
        vNotSelectedIndicator.setVisibility(VISIBLE);
    }

    /**
     * Overrides the standard setSelected method to update the view's appearance.
     * It toggles the visibility of the selected/not-selected indicators.
     * @param selected The selection state of the view. True for selected, false for not selected.
     */
    @Override public void setSelected(boolean selected) {

        super.setSelected(selected);

        itSelectedIndicator.setVisibility(selected ? VISIBLE : INVISIBLE);
        vNotSelectedIndicator.setVisibility(selected ? INVISIBLE : VISIBLE);
    }

    /**
     * Sets the title of the tab.
     * @param title The string resource ID for the tab's title text.
     */
    public void setTitle(int title) {
        tvTitle.setText(title);
    }

    /**
     * Sets the themed icons of the tab through the icon's `setThemedImageResource` method.
     * @param iconResLight The drawable resource ID to use for the light theme.
     * @param iconResDark The drawable resource ID to use for the dark theme.
     */
    public void setIconResource(int iconResLight, int iconResDark) {
        ivIcon.setThemedImageResource(iconResLight, iconResDark);
    }

    /**
     * Applies the themed appearance to this TabView's child views by calling
     * their own setThemedAppearance methods, so the entire tab is styled consistently.
     * @param theme The theme identifier to apply.
     */
    public void setThemedAppearance(int theme) {
        vLeft.setThemedAppearance(theme);
        itSelectedIndicator.setThemedAppearance(theme);
        vNotSelectedIndicator.setThemedAppearance(theme);
        vRight.setThemedAppearance(theme);
        vSelectedIndicator.setThemedAppearance(theme);
        llContentContainer.setThemedAppearance(theme);
        tvTitle.setThemedAppearance(theme);
        ivIcon.setThemedAppearance(theme);
        ivNewIndicator.setThemedAppearance(theme);
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        setThemedAppearance(CommonUtilities.getTheme(getContext()));
    }

    public void setHasNewInfo(boolean hasNewInfo) {
        ivNewIndicator.setVisibility(hasNewInfo ? VISIBLE : GONE);
    }
}
