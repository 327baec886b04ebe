package ac.vpn.androidapp.views;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.Server;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ServerLocationView extends LinearLayout {

    private ThemedTextView tvText;
    private ThemedImageView ivDropdownIndicator;
    private ImageView ivPrimaryFlag;
    private ImageView ivSecondaryFlag;
    private Server server;

    public ServerLocationView(Context context) {
        super(context);
        init();
    }

    public ServerLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ServerLocationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ServerLocationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        inflate(getContext(), R.layout.view_server_location, this);

        int startPadding = CommonUtilities.dpToPx(getContext(), 16);
        int endPadding = CommonUtilities.dpToPx(getContext(), 8);
        int topBottomPadding = CommonUtilities.dpToPx(getContext(), 16);
        setPadding(startPadding, topBottomPadding, endPadding, topBottomPadding);

        ivPrimaryFlag = findViewById(R.id.ivPrimaryFlag);
        ivSecondaryFlag = findViewById(R.id.ivSecondaryFlag);
        tvText = findViewById(android.R.id.text1);
        ivDropdownIndicator = findViewById(R.id.ivDropdownIndicator);
        setServer(null);
    }

    /**
     * Returns the Server that this view displays.
     */
    public Server getServer() {
        return server;
    }

    /**
     * Sets the Server to be displayed by this view, updating the name and flag accordingly.
     * This also handles the state when no server is available by showing a default
     * prompt and hiding the flag.
     * @param server The Server object to display, or null to show the "none available" state.
     */
    public void setServer(Server server) {
        this.server = server;

        // Update the text, images, and visibility of the custom view
        setText();
        setPrimaryFlag();
        setSecondaryFlag();

        // Hide the dropdown indicator if there are no servers to choose from
        ivDropdownIndicator.setVisibility(this.server != null ? VISIBLE : INVISIBLE);
    }

    /**
     * Sets the text of the main display.
     * If a server is present, it shows the formatted VPN profile name. Otherwise, it shows the no-available-servers message.
     */
    private void setText() {
        tvText.setText(server != null ? server.toVpnProfileName() : getContext().getString(R.string.no_available_servers));
    }

    /**
     * Sets the primary flag image.
     * If a server with a flag is present, it shows the flag and makes the view visible.
     * Otherwise, it clears the image and hides the view (using INVISIBLE to preserve layout space).
     */
    private void setPrimaryFlag() {
        Drawable primaryFlag = server != null ? server.getFlag(getContext()) : null;
        ivPrimaryFlag.setImageDrawable(primaryFlag);
        ivPrimaryFlag.setVisibility(primaryFlag != null ? VISIBLE : INVISIBLE);
    }

    /**
     * Sets the secondary flag image.
     * If a server with a secondary flag is present, it shows the flag and makes the view visible.
     * Otherwise, it clears the image and hides the view completely (using GONE).
     */
    private void setSecondaryFlag() {
        Drawable secondaryFlag = server != null ? server.getSecondaryFlag(getContext()) : null;
        ivSecondaryFlag.setImageDrawable(secondaryFlag);
        ivSecondaryFlag.setVisibility(secondaryFlag != null ? VISIBLE : GONE);
    }

    /**
     * Applies the specified theme to the view and its child components.
     * Sets the background and theme for the text and indicator views based on the selected theme.
     * @param theme The theme to apply (1 for light, anything else for dark).
     */
    public void setThemedAppearance(int theme) {
        this.tvText.setThemedAppearance(theme);
        this.ivDropdownIndicator.setThemedAppearance(theme);
        switch (theme) {
            case 1:

                this.setBackgroundResource(R.drawable.bg_gray_f1f4f7);
                break;

            default:

                this.setBackgroundResource(R.drawable.bg_white_5_opacity);
                break;
        }
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        setThemedAppearance(CommonUtilities.getTheme(getContext()));
    }

    /**
     * Sets the view to a "syncing" state.
     * In this state, the flags and dropdown are hidden, and the text is set to the syncing message.
     * When syncing is false, it restores the normal state.
     * @param syncing true to show the "syncing" state, false to restore the normal state.
     */
    public void setSyncing(boolean syncing) {
        if (syncing) {
            ivPrimaryFlag.setVisibility(INVISIBLE);
            ivSecondaryFlag.setVisibility(GONE);
            ivDropdownIndicator.setVisibility(INVISIBLE);
            tvText.setText(getContext().getString(R.string.syncing_servers));
        } else {
            setText();
            setPrimaryFlag();
            setSecondaryFlag();
            ivDropdownIndicator.setVisibility(server != null ? VISIBLE : INVISIBLE);
        }
    }
}
