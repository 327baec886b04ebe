/*
 * Adds an int theme, set once in the constructor, that subclasses read through getTheme and pass
 * to each card view they create.
 */
package ac.vpn.androidapp.cards.presenters.base;

import android.content.Context;

import androidx.leanback.widget.BaseCardView;

public abstract class ThemedAbstractCardPresenter<T extends BaseCardView> extends AbstractCardPresenter<T> {

    private int theme;

    public ThemedAbstractCardPresenter(Context context, int theme) {
        super(context);
        this.theme = theme;
    }

    public int getTheme() {
        return theme;
    }

}
