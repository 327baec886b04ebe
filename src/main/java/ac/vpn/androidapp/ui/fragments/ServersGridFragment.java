/*
 * Six-column leanback grid of server cards built from fragment arguments. newInstance packs the
 * server list, the selected server and a latency cache into the arguments; onCreate builds the
 * presenter and adapter, turns each Server into a ServerCard and tells the fragment host the data
 * is ready; onViewCreated then moves the grid selection to the selected card. Clicking a card, or
 * choosing connect from its long-press menu, hands the Server to the host through Callbacks, while
 * the menu's favorite toggle rewrites the favorites stored through CommonUtilities and refreshes
 * the card's indicator.
 */
package ac.vpn.androidapp.ui.fragments;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.cards.presenters.CardPresenterSelector;
import ac.vpn.androidapp.cards.views.ServerCardView;
import ac.vpn.androidapp.helpers.cards.ServerCard;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.FragmentUtils;
import ac.vpn.androidapp.utils.Server;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ServersGridFragment extends GridFragment {

    /**
     * Implemented by the host and looked up in onAttach; every use is null-checked, so without it
     * clicks are ignored.
     */
    public interface Callbacks {
        void onItemClicked(Server server);
    }

    private Callbacks mCallbacks;

    private ArrayObjectAdapter mAdapter;

    private static final int COLUMNS = 6;
    /**
     * Passed to VerticalGridPresenter as its focus zoom factor.
     */
    private final int ZOOM_FACTOR = 1;

    /**
     * The list is copied into an ArrayList because Bundle.putParcelableArrayList takes only that
     * type; the latency map goes in as Serializable and is cast back in loadData. If
     * selectedServer is null, no card starts selected.
     */
    public static ServersGridFragment newInstance(List<Server> servers, Server selectedServer, ConcurrentHashMap<String, Double> cachedLatencies) {
        ServersGridFragment fragment = new ServersGridFragment();
        Bundle bundle = new Bundle();

        bundle.putParcelableArrayList("ac.vpn.androidapp.server_list", new ArrayList<>(servers));
        bundle.putParcelable("ac.vpn.androidapp.args.server", selectedServer);
        bundle.putSerializable("ac.vpn.androidapp.args.cached_latencies", cachedLatencies);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallbacks = FragmentUtils.castToCallbackInterface(this, Callbacks.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setupAdapter must come first, since loadData writes into mAdapter, which is created
        // there.
        setupAdapter();
        loadData();

        // The host is notified only after the adapter is filled, so it sees the complete list.
        getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Picks the first card flagged selected; e.g. servers [A, B, C] with B selected sets
        // position 1. With no match the grid keeps its default position.
        for (int i = 0; i < getAdapter().size(); ++i) {
            Object obj = getAdapter().get(i);
            if (obj != null && obj instanceof ServerCard && ((ServerCard) obj).isSelected()) {
                setSelectedPosition(i);
                break;
            }
        }
    }

    private void setupAdapter() {
        final VerticalGridPresenter gridPresenter = new VerticalGridPresenter(ZOOM_FACTOR);
        gridPresenter.setNumberOfColumns(COLUMNS);
        setGridPresenter(gridPresenter);

        // All cards share one adapter; CardPresenterSelector chooses the presenter for each item.
        final CardPresenterSelector presenterSelector = new CardPresenterSelector(getActivity());
        mAdapter = new ArrayObjectAdapter(presenterSelector);

        setAdapter(mAdapter);

        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                      RowPresenter.ViewHolder rowViewHolder, Row row) {

                // Items that are not ServerCards are ignored.
                if (item != null && item instanceof ServerCard) {
                    if (mCallbacks != null) {
                        mCallbacks.onItemClicked(((ServerCard) item).getServer());
                    }
                }
            }
        });
    }

    private void loadData() {
        // Missing arguments or an empty list leave the adapter empty.
        final ArrayList<Parcelable> servers = getArguments() != null
                ? getArguments().getParcelableArrayList("ac.vpn.androidapp.server_list")
                : null;

        if (servers != null && !servers.isEmpty()) {
            final List<ServerCard> cards = new ArrayList<>(servers.size());
            for (int i = 0; i < servers.size(); ++i) {
                final Parcelable item = servers.get(i);
                // Entries that are not Server instances are skipped, so there may be fewer cards
                // than arguments, but their order is kept.
                if (item != null && item instanceof Server) {
                    final ServerCard.Builder builder = new ServerCard.Builder();
                    final Server server = (Server) item;
                    // A card is selected when its server equals the selected-server argument, and
                    // equals(null) is false when none was given. Both latency flags come from
                    // default shared preferences and default to false, and favorite means
                    // membership in the stored favorites set. The preferences and favorites are
                    // read again for every card.
                    final ServerCard currentCard = (ServerCard) builder
                            .server(server)
                            .selected(server.equals(getArguments() != null
                                    ? getArguments().getParcelable("ac.vpn.androidapp.args.server")
                                    : null))
                            .disableLatencyTest(getContext() != null && PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("disable_latency_test", false))
                            .favOnlyLatencyTest(getContext() != null && PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("fav_only_latency_test", false))
                            .cachedLatencies(getArguments() != null
                                    ? (ConcurrentHashMap<String, Double>) getArguments().getSerializable("ac.vpn.androidapp.args.cached_latencies")
                                    : null)
                            .favIndicatorEnabled(true)
                            .favorite(CommonUtilities.getFavoriteServers(getContext()) != null && CommonUtilities.getFavoriteServers(getContext()).contains(server))
                            .onLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    // The menu is built on each long press, so its title reflects
                                    // the card's current favorite state.
                                    final PopupMenu popup = new PopupMenu(v.getContext(), v);
                                    popup.getMenuInflater().inflate(R.menu.server_card_menu, popup.getMenu());

                                    final MenuItem menuItem = popup.getMenu().findItem(R.id.toggleFav);
                                    if (menuItem != null) {
                                        // The card is recovered from the view's tag; if the view
                                        // is not a ServerCardView or the tag is not a ServerCard,
                                        // the title falls back to the neutral toggle_fav string.
                                        final ServerCardView serverCardView = v instanceof ServerCardView ? (ServerCardView) v : null;
                                        final ServerCard serverCard = (serverCardView != null && serverCardView.getTag() != null
                                                && serverCardView.getTag() instanceof ServerCard)
                                                ? (ServerCard) serverCardView.getTag()
                                                : null;

                                        menuItem.setTitle(serverCard != null
                                                ? v.getContext().getString(serverCard.isFavorite() ? R.string.remove_from_fav : R.string.add_to_fav)
                                                : v.getContext().getString(R.string.toggle_fav));
                                    }

                                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            // Resolved again when an item is chosen, so the action
                                            // uses the card bound to the view at that moment.
                                            final ServerCardView serverCardView = v instanceof ServerCardView ? (ServerCardView) v : null;
                                            final ServerCard serverCard = (serverCardView != null && serverCardView.getTag() != null
                                                    && serverCardView.getTag() instanceof ServerCard)
                                                    ? (ServerCard) serverCardView.getTag()
                                                    : null;
                                            final Server server = serverCard != null ? serverCard.getServer() : null;

                                            if (server == null) {
                                                // Returning false reports the menu click as
                                                // unhandled.
                                                return false;
                                            }

                                            if (item.getItemId() == R.id.toggleFav) {
                                                Set<Server> favoriteServers = CommonUtilities.getFavoriteServers(v.getContext());
                                                // A non-null serverCard implies serverCardView was
                                                // non-null, so the updateFavIndicator call below has
                                                // a view to update.
                                                if (serverCard.isFavorite()) {
                                                    // Removal happens only when the stored set has
                                                    // entries; with a null or empty set the card stays
                                                    // marked favorite, yet the set is still written back
                                                    // below.
                                                    if (favoriteServers != null && !favoriteServers.isEmpty()) {
                                                        favoriteServers.remove(server);
                                                        serverCard.setFavorite(false);
                                                    }
                                                }
                                                else {
                                                    // A null stored set is replaced by a new HashSet, so
                                                    // the first favorite creates the set.
                                                    if (favoriteServers == null) {
                                                        favoriteServers = new HashSet<>();
                                                    }
                                                    favoriteServers.add(server);

                                                    serverCard.setFavorite(true);
                                                }

                                                // Stores the set, then redraws the indicator so the
                                                // stored state and the card agree.
                                                CommonUtilities.setFavoriteServers(v.getContext(), favoriteServers);
                                                serverCardView.updateFavIndicator();

                                                return true;
                                            }
                                            else if (item.getItemId() == R.id.connect) {
                                                // Connect reuses the plain-click callback; without
                                                // callbacks it falls through and returns false.
                                                if (mCallbacks != null) {
                                                    mCallbacks.onItemClicked(server);
                                                    return true;
                                                }
                                            }

                                            return false;
                                        }
                                    });

                                    popup.show();

                                    // Returning true consumes the long press so it does not also
                                    // count as a click.
                                    return true;
                                }
                            })
                            .build();
                    cards.add(currentCard);
                }
            }

            if (!cards.isEmpty()) {
                // The adapter was created empty in setupAdapter, so inserting at index 0 fills it
                // in argument order.
                mAdapter.addAll(0, cards);
            }
        }
    }
}
