/*
 * Supplies leanback rows with news cards. Each view is a NewsCardView built in the presenter's
 * theme. On bind, the view is filled from a NewsCard, with the base class routing the generic
 * callbacks here.
 */
package ac.vpn.androidapp.cards.presenters;

import ac.vpn.androidapp.cards.presenters.base.ThemedAbstractCardPresenter;
import ac.vpn.androidapp.cards.views.NewsCardView;
import ac.vpn.androidapp.helpers.cards.Card;
import ac.vpn.androidapp.helpers.cards.NewsCard;

import android.content.Context;

public class NewsCardPresenter extends ThemedAbstractCardPresenter<NewsCardView> {

    public NewsCardPresenter(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected NewsCardView onCreateView() {
        return new NewsCardView(getContext(), getTheme());
    }

    @Override
    public void onBindViewHolder(Card card, NewsCardView cardView) {
        // The tag is set before the type check, so it always holds the latest bound item. A
        // non-NewsCard item leaves the visible content from the previous bind.
        cardView.setTag(card);
        if (card instanceof NewsCard) {
            cardView.updateUi((NewsCard) card);
        }
    }

}
