/*
 * Contract for components that restyle themselves from an integer theme value.
 */
package ac.vpn.androidapp.fragments;

public interface ThemedAppearanceSetter {
    void setThemedAppearance(int theme);
}
