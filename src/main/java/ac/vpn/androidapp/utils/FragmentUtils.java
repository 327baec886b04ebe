package ac.vpn.androidapp.utils;

import androidx.fragment.app.Fragment;

public final class FragmentUtils {

    private FragmentUtils() {
    }

    /**
     * Finds who listens to a fragment: its parent fragment, else its activity.
     *
     * @return the first of the two that implements callbackInterface, or null
     */
    public static <T> T castToCallbackInterface(Fragment fragment, Class<T> callbackInterface) {
        if (callbackInterface.isInstance(fragment.getParentFragment())) {
            return callbackInterface.cast(fragment.getParentFragment());
        }
        if (callbackInterface.isInstance(fragment.getActivity())) {
            return callbackInterface.cast(fragment.getActivity());
        }
        return null;
    }
}
