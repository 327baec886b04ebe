/*
 * A Leanback GuidanceStylist that can use a custom layout and passes a theme to whichever of its
 * title, description, breadcrumb and icon views are themed subclasses. The layout id given to the
 * constructor is read by onProvideLayoutId. Views that are absent or of plain Android types fail
 * the instanceof checks and are left as they are.
 */
package ac.vpn.androidapp.themed;

import ac.vpn.androidapp.fragments.ThemedAppearanceSetter;
import ac.vpn.androidapp.views.ThemedImageView;
import ac.vpn.androidapp.views.ThemedTextView;

import androidx.leanback.widget.GuidanceStylist;

public class ThemedGuidanceStylist extends GuidanceStylist implements ThemedAppearanceSetter {

    private Integer layoutResId;

    public ThemedGuidanceStylist(Integer layoutResId) {
        super();
        this.layoutResId = layoutResId;
    }

    @Override
    public int onProvideLayoutId() {
        // A null id falls back to the default Leanback guidance layout.
        return layoutResId != null ? layoutResId : super.onProvideLayoutId();
    }

    @Override
    public void setThemedAppearance(int theme) {
        if(getTitleView() instanceof ThemedTextView) {
            ((ThemedTextView) getTitleView()).setThemedAppearance(theme);
        }
        if(getDescriptionView() instanceof ThemedTextView) {
            ((ThemedTextView) getDescriptionView()).setThemedAppearance(theme);
        }
        if(getBreadcrumbView() instanceof ThemedTextView) {
            ((ThemedTextView) getBreadcrumbView()).setThemedAppearance(theme);
        }
        
        if(getIconView() instanceof ThemedImageView) {
            ((ThemedImageView) getIconView()).setThemedAppearance(theme);
        }
    }
}
