/*
 * Card of type SERVER that pairs a Server with display and latency-test flags for one list entry.
 * The Builder gathers the base Card values plus these fields, and build hands itself to the
 * private constructor, which copies each one. After construction only the server and the favorite
 * flag can change; selection, the latency options, the latency map and the favourite-indicator
 * flag are final.
 */
package ac.vpn.androidapp.helpers.cards;

import ac.vpn.androidapp.utils.Server;

import java.util.concurrent.ConcurrentHashMap;

public class ServerCard extends Card {
    private ServerCard(Builder b) {
        super(b);

        setType(Type.SERVER);

        server = b.server;
        selected = b.selected;
        disableLatencyTest = b.disableLatencyTest;
        favOnlyLatencyTest = b.favOnlyLatencyTest;
        // Stores the builder's map reference as is, so every card built with the same map shares
        // it and sees entries added later by any holder.
        cachedLatencies = b.cachedLatencies;
        favIndicatorEnabled = b.favIndicatorEnabled;
        favorite = b.favorite;
    }

    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isLatencyTestDisabled() {
        return disableLatencyTest;
    }

    /**
     * Reported exactly as given to the builder; nothing here ties it to isLatencyTestDisabled, so
     * both may be true at once.
     */
    public boolean isLatencyTestEnabledOnlyForFavorites() {
        return favOnlyLatencyTest;
    }

    /**
     * Returns that shared map, which is null if the builder never received one.
     */
    public ConcurrentHashMap<String, Double> getCachedLatencies() {
        return cachedLatencies;
    }

    public boolean isFavIndicatorEnabled() {
        return favIndicatorEnabled;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    private Server server;
    private final boolean selected;
    private final boolean disableLatencyTest;
    private final boolean favOnlyLatencyTest;
    private final ConcurrentHashMap<String, Double> cachedLatencies;
    private final boolean favIndicatorEnabled;
    /**
     * Not final, unlike the flags above, so setFavorite can flip it after the card is built.
     */
    private boolean favorite;

    public static class Builder extends Card.Builder {
        public Builder() {
            super();
        }

        public Builder server(Server server) {
            this.server = server;
            return this;
        }

        public Builder selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public Builder cachedLatencies(ConcurrentHashMap<String, Double> cachedLatencies) {
            this.cachedLatencies = cachedLatencies;
            return this;
        }

        public Builder disableLatencyTest(boolean disableLatencyTest) {
            this.disableLatencyTest = disableLatencyTest;
            return this;
        }

        public Builder favOnlyLatencyTest(boolean favOnlyLatencyTest) {
            this.favOnlyLatencyTest = favOnlyLatencyTest;
            return this;
        }

        public Builder favIndicatorEnabled(boolean favIndicatorEnabled) {
            this.favIndicatorEnabled = favIndicatorEnabled;
            return this;
        }

        public Builder favorite(boolean favorite) {
            this.favorite = favorite;
            return this;
        }

        @Override
        public ServerCard build() {
            return new ServerCard(this);
        }

        /**
         * Unset booleans default to false and unset objects to null.
         */
        private Server server;
        private boolean selected;
        private boolean disableLatencyTest;
        private boolean favOnlyLatencyTest;
        private ConcurrentHashMap<String, Double> cachedLatencies;
        private boolean favIndicatorEnabled;
        private boolean favorite;
    }
}
