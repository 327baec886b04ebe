/*
 * Shows one installed application as a leanback info-over card with a checkbox. The public
 * constructor stores the theme and inflates card_application. updateUi reads the card's
 * ApplicationInfo through the PackageManager to pick the image and label, then sets the checkbox
 * from the card's checked flag. Every visible element is rewritten on each bind, so reused views
 * carry nothing over.
 */
package ac.vpn.androidapp.cards.views;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.helpers.cards.ApplicationCard;
import ac.vpn.androidapp.views.ThemedCheckBox;
import ac.vpn.androidapp.views.ThemedLinearLayout;
import ac.vpn.androidapp.views.ThemedNonOverlappingLinearLayout;
import ac.vpn.androidapp.views.ThemedTextView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.leanback.widget.BaseCardView;

@SuppressLint("ViewConstructor")
public class ApplicationCardView extends BaseCardView {

    /**
     * Applied to each themed child during updateUi.
     */
    private int theme;

    /**
     * The private standard constructors prevent XML inflation. The lint annotation silences the
     * warning about the missing public ones.
     */
    private ApplicationCardView(Context context) {
        super(context);
    }

    private ApplicationCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private ApplicationCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ApplicationCardView(Context context, int theme) {
        // Null attrs, with the no-background style in the defStyleAttr slot.
        super(context, null, R.style.NoBackgroundImageCardViewStyle);

        this.theme = theme;

        // Children are attached directly to this card, so updateUi's findViewById calls resolve
        // against this layout.
        LayoutInflater.from(getContext()).inflate(R.layout.card_application, this);
        setFocusable(true);
        setCardType(CARD_TYPE_INFO_OVER);
    }

    public void updateUi(ApplicationCard applicationCard) {
        ThemedLinearLayout llMainContainer = findViewById(R.id.llMainContainer);
        llMainContainer.setThemedAppearance(theme);

        AppCompatImageView ivImage = findViewById(R.id.ivImage);

        // Both the banner and the icon are loaded on every bind, even though the icon is only used
        // when no banner exists.
        Drawable banner = applicationCard.getApplication().loadBanner(getContext().getPackageManager());
        Drawable icon = applicationCard.getApplication().loadIcon(getContext().getPackageManager());

        // Set as the background, not the image resource. If both loads return null, the background
        // is cleared.
        ivImage.setBackground(banner == null ? icon : banner);

        ThemedTextView tvTitle = findViewById(R.id.tvTitle);
        CharSequence appLabel = applicationCard.getApplication().loadLabel(getContext().getPackageManager());
        // TextUtils.isEmpty covers both null and "", so an app without a usable label is shown by
        // its package name.
        tvTitle.setText(TextUtils.isEmpty(appLabel) ? applicationCard.getApplication().packageName : appLabel);
        tvTitle.setThemedAppearance(theme);

        // This layout uses a linear info area with id llInfoArea, unlike the relative rlInfoArea
        // in the other cards.
        ThemedNonOverlappingLinearLayout llInfoArea = findViewById(R.id.llInfoArea);
        llInfoArea.setThemedAppearance(theme);

        ThemedCheckBox cbChecked = findViewById(R.id.cbChecked);
        // Set on every bind so a reused view does not keep the previous application's checked
        // state.
        cbChecked.setChecked(applicationCard.isChecked());
        cbChecked.setThemedAppearance(theme);
    }

}
