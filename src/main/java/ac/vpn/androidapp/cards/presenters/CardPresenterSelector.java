/*
 * Chooses the presenter for each Card from its integer type code and caches one presenter per code
 * in a SparseArray, so all cards of a type share a single instance for the selector's lifetime.
 * Each themed presenter receives the theme value read when it is first created, and later theme
 * changes reach only presenters made afterwards. Codes without a case fall back to the plain
 * CardPresenter, and any non-Card item is rejected.
 */
package ac.vpn.androidapp.cards.presenters;

import ac.vpn.androidapp.helpers.cards.Card;
import ac.vpn.androidapp.utils.CommonUtilities;

import android.content.Context;
import android.util.SparseArray;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

public class CardPresenterSelector extends PresenterSelector {
    /**
     * Keyed by card type and filled lazily by getPresenter.
     */
    private final SparseArray<Presenter> presenters = new SparseArray<>();
    private Context mContext;

    /**
     * The context is kept for building presenters and for reading the theme each time a new
     * presenter is made.
     */
    public CardPresenterSelector(Context context) {
        this.mContext = context;
    }

    @Override
    public Presenter getPresenter(Object item) {
        // Items that are not a Card, including null, throw a RuntimeException naming the Card
        // class.
        if (!(item instanceof Card)) {
            throw new RuntimeException(
                    String.format("The PresenterSelector only supports data items of type '%s'", Card.class.getName())
            );
        }

        Card card = (Card) item;

        // A cached presenter is reused as is, and the switch runs only for the first card of each
        // type.
        Presenter presenter = presenters.get(card.getType());
        if (presenter == null) {

            // Card type codes select the matching presenter.
            switch (card.getType()) {
                case Card.Type.CONNECT:
                    presenter = new ConnectCardPresenter(mContext, CommonUtilities.getTheme(mContext));
                    break;
                case Card.Type.SERVER:
                    // The long-click listener comes from the card that first creates this
                    // presenter, and later type-2 cards reuse that same presenter.
                    presenter = new ServerCardPresenter(mContext, CommonUtilities.getTheme(mContext), card.getOnLongClickListener());
                    break;
                case Card.Type.VPN_STATUS:
                    presenter = new VpnStatusCardPresenter(mContext, CommonUtilities.getTheme(mContext));
                    break;
                case Card.Type.CREDENTIALS:
                    presenter = new CredentialsCardPresenter(mContext, CommonUtilities.getTheme(mContext));
                    break;
                case Card.Type.VPN_BEHAVIOUR:
                    presenter = new VpnBehaviourCardPresenter(mContext, CommonUtilities.getTheme(mContext));
                    break;
                case Card.Type.THEMES:
                    presenter = new ThemesCardPresenter(mContext, CommonUtilities.getTheme(mContext));
                    break;
                case Card.Type.PROTOCOL_PORT:
                    presenter = new ProtocolPortCardPresenter(mContext, CommonUtilities.getTheme(mContext));
                    break;
                case Card.Type.CONNECTION_SETTINGS:
                    presenter = new ConnectionSettingsCardPresenter(mContext, CommonUtilities.getTheme(mContext));
                    break;
                case Card.Type.ALLOWED_APPS:
                    presenter = new AllowedAppsCardPresenter(mContext, CommonUtilities.getTheme(mContext));
                    break;
                case Card.Type.LOG:
                    presenter = new LogCardPresenter(mContext, CommonUtilities.getTheme(mContext));
                    break;
                case Card.Type.CHARTS:
                    presenter = new ChartsCardPresenter(mContext, CommonUtilities.getTheme(mContext));
                    break;
                case Card.Type.ALWAYS_ON_VPN:
                    presenter = new AlwaysOnVpnCardPresenter(mContext, CommonUtilities.getTheme(mContext));
                    break;
                case Card.Type.TERMS:
                    presenter = new TermsCardPresenter(mContext, CommonUtilities.getTheme(mContext));
                    break;
                case Card.Type.CREDITS:
                    presenter = new CreditsCardPresenter(mContext, CommonUtilities.getTheme(mContext));
                    break;
                case Card.Type.NEWS:
                    presenter = new NewsCardPresenter(mContext, CommonUtilities.getTheme(mContext));
                    break;
                case Card.Type.HELP:
                    presenter = new HelpCardPresenter(mContext, CommonUtilities.getTheme(mContext));
                    break;
                case Card.Type.APPLICATION:
                    presenter = new ApplicationCardPresenter(mContext, CommonUtilities.getTheme(mContext));
                    break;
                case Card.Type.DNS_FILTERING:
                    presenter = new DnsFilteringCardPresenter(mContext, CommonUtilities.getTheme(mContext));
                    break;
                // Unknown codes, for example 0 or 19, get a plain CardPresenter, which is cached
                // like the others.
                default:
                    presenter = new CardPresenter();
                    break;

            }

        }

        // Runs on cache hits too, storing the same presenter again under its type.
        presenters.put(card.getType(), presenter);
        return presenter;
    }
}
