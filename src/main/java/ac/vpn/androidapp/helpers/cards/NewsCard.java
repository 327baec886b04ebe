/*
 * Card of type NEWS wrapping one NewsAdapter.NewsModel; the Builder takes the model, and build
 * copies it into the card along with the base title, description and long-click listener.
 */
package ac.vpn.androidapp.helpers.cards;

import ac.vpn.androidapp.adapters.NewsAdapter;

public class NewsCard extends Card {
    private NewsCard(Builder b) {
        super(b);

        setType(Type.NEWS);

        newsItem = b.newsItem;
    }

    /**
     * Null if the builder was never given a model.
     */
    public NewsAdapter.NewsModel getNewsItem() {
        return this.newsItem;
    }

    private NewsAdapter.NewsModel newsItem;

    public static class Builder extends Card.Builder {
        public Builder() {
            super();
        }

        public Builder newsItem(NewsAdapter.NewsModel newsItem) {
            this.newsItem = newsItem;
            return this;
        }

        @Override
        public NewsCard build() {
            return new NewsCard(this);
        }

        private NewsAdapter.NewsModel newsItem;
    }
}
