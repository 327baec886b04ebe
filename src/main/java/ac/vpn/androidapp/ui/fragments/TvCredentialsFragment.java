/*
 * Presents a TV form for a VPN username and password. The form is prefilled from CredentialsData
 * passed in the fragment arguments and, when OK is pressed, hands the edited data to the host
 * through Callbacks. newInstance stores the data in the arguments, getCredentialsData reads it
 * lazily and caches it, and saveUserInputsIntoCredentialsData overwrites the cached copy with the
 * typed values. The password is never shown as text: onCreateActions sets the starting bullets,
 * and onEditingModeChange, registered in onViewCreated, redraws them after each edit.
 */
package ac.vpn.androidapp.ui.fragments;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.themed.ThemedGuidanceStylist;
import ac.vpn.androidapp.themed.ThemedGuidedActionsStylist;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.CredentialsData;
import ac.vpn.androidapp.utils.FragmentUtils;
import ac.vpn.androidapp.utils.TvCommonUtilities;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import java.util.List;
import java.util.Objects;

public class TvCredentialsFragment extends WizardBaseGuidedStepFragment implements ThemedGuidedActionsStylist.OnEditingModeChangeListener {
    /**
     * The save-password id is still handled in onGuidedActionClicked, but onCreateActions adds
     * only the username, password and OK actions.
     */
    private static final long ACTION_ID_USERNAME = 10;
    private static final long ACTION_ID_PASSWORD = 20;
    private static final long ACTION_ID_SAVE_PASSWORD = 30;
    private static final long ACTION_ID_SAVE = 40;

    /**
     * Bundle key under which newInstance stores the credentials and getCredentialsData reads them
     * back.
     */
    private static final String ARGS_CREDENTIALS_DATA = "ac.vpn.androidapp.args.credentials_data";

    /**
     * Implemented by the host that receives the saved credentials; it is found in onAttach.
     */
    public interface Callbacks {
        void onSaveCredentials(CredentialsData credentialsData);
    }

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        return new ThemedGuidedActionsStylist(R.layout.credentials_guided_actions,
                R.layout.credentials_guided_button_actions,
                R.layout.credentials_guided_actions_item);
    }

    public static TvCredentialsFragment newInstance(CredentialsData credentialsData) {
        TvCredentialsFragment fragment = new TvCredentialsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_CREDENTIALS_DATA, credentialsData);
        fragment.setArguments(args);
        return fragment;
    }

    private Callbacks mCallbacks;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If no host implements Callbacks this stays null, and pressing OK then only copies the
        // inputs into mCredentialsData.
        mCallbacks = FragmentUtils.castToCallbackInterface(this, Callbacks.class);
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(null,
                null,
                null,
                null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        {
            GuidanceStylist guidanceStylist = getGuidanceStylist();
            if (guidanceStylist instanceof ThemedGuidanceStylist)
                ((ThemedGuidanceStylist)guidanceStylist).setThemedAppearance(CommonUtilities.getTheme(getContext()));
        }
        {
            GuidedActionsStylist guidedActionsStylist = getGuidedActionsStylist();
            if (guidedActionsStylist instanceof ThemedGuidedActionsStylist) {
                ThemedGuidedActionsStylist themedGuidedActionsStylist = (ThemedGuidedActionsStylist) guidedActionsStylist;
                themedGuidedActionsStylist.setThemedAppearance(CommonUtilities.getTheme(getContext()));
                // Registers this fragment so the password row's bullets can be redrawn when
                // editing ends.
                themedGuidedActionsStylist.setOnEditingModeChangeListener(this);
            }
        }
    }

    /**
     * Passed to checkSavePassword each time the actions are built, so the save-password setting is
     * applied with true.
     */
    private static final boolean ALWAYS_SAVE_PASSWORD = true;

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder(getContext())
                .id(ACTION_ID_USERNAME)
                .title(getString(R.string.auth_vpn_username))
                .description(getCredentialsData().getUsername())
                .descriptionEditable(true).build());

        // A null password gives no description and an empty edit text; otherwise the description
        // shows one bullet string sized to the password length.
        String password = getCredentialsData().getPassword();
        actions.add(new GuidedAction.Builder(getContext())
                .id(ACTION_ID_PASSWORD)
                .title(getString(R.string.auth_pwquery))
                .description(password != null ? TvCommonUtilities.generatePasswordBulletsString(getContext(), password.length()) : null)
                .editDescription(password != null ? password : "")
                .descriptionEditInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .descriptionEditable(true).build());

        TvCommonUtilities.checkSavePassword(getActivity(), ALWAYS_SAVE_PASSWORD);

        actions.add(new GuidedAction.Builder(getContext())
                .id(ACTION_ID_SAVE)
                .title(getString(android.R.string.ok)).build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if (action.getId() == ACTION_ID_SAVE_PASSWORD) {
            TvCommonUtilities.checkSavePassword(getActivity(), action.isChecked());
        } else
        if (action.getId() == ACTION_ID_SAVE) {
            // Inputs are copied first so the completeness check below sees the values just typed.
            saveUserInputsIntoCredentialsData();
            if (mCallbacks != null) {
                // When the data is incomplete, a long toast is shown and the callback is skipped,
                // so the screen stays open for correction.
                if (!getCredentialsData().isComplete()) {
                    Toast.makeText(getContext(), getString(R.string.incomplete_credentials), Toast.LENGTH_LONG).show();
                    return;
                }
                mCallbacks.onSaveCredentials(getCredentialsData());
            }
        }
    }

    @Override
    public void onEditingModeChange(GuidedActionsStylist.ViewHolder vh, boolean editMode, boolean applyChanges) {
        if (!editMode) {
            // Only the password row needs extra handling when editing ends; the username row shows
            // its typed text as is.
            if (vh.getAction().getId() == ACTION_ID_PASSWORD) {
                int len;
                try {
                    // Any failure reading the edited text, such as a null edit description, is
                    // logged and treated as length 0.
                    len = vh.getAction().getEditDescription().length();
                } catch (Exception e) {
                    e.printStackTrace();
                    len = 0;
                }
                TextView descriptionView = vh.getDescriptionView();
                if (descriptionView != null) {
                    // A length of 0 gives null bullets, and the description view is then hidden
                    // rather than shown empty; for example, 6 typed characters give a 6-length
                    // bullet string.
                    String password_bullets = len == 0 ? null : TvCommonUtilities.generatePasswordBulletsString(getContext(), len);
                    descriptionView.setText(password_bullets);
                    descriptionView.setVisibility(TextUtils.isEmpty(password_bullets) ? View.GONE : View.VISIBLE);
                    // The input type is reset from the action so the description view keeps the
                    // password variation after editing.
                    descriptionView.setInputType(vh.getAction().getDescriptionInputType());
                }
            }
        }
    }

    /**
     * Reads the credentials from the arguments only once and caches them; missing arguments or a
     * missing entry fall back to CredentialsData.getDefault().
     */
    public CredentialsData getCredentialsData() {
        if (mCredentialsData == null) {
            mCredentialsData = getArguments() != null ? getArguments().getParcelable(ARGS_CREDENTIALS_DATA) : null;
            if (mCredentialsData == null)
                mCredentialsData = CredentialsData.getDefault();
        }
        return mCredentialsData;
    }

    private CredentialsData mCredentialsData;

    /**
     * Overwrites the cached data with the current field values; if nothing is cached yet, it
     * starts from the default instead of the arguments.
     */
    public void saveUserInputsIntoCredentialsData() {
        if (mCredentialsData == null)
            mCredentialsData = CredentialsData.getDefault();

        // Objects.toString with a null default keeps an empty description as null instead of the
        // text "null".
        mCredentialsData.setUsername(Objects.toString(findActionById(ACTION_ID_USERNAME).getDescription(), null));
        // The password comes from the edit description, not the description, because the
        // description holds only the bullets.
        mCredentialsData.setPassword(findActionById(ACTION_ID_PASSWORD).getEditDescription().toString());
    }
}
