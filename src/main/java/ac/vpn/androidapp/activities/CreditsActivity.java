package ac.vpn.androidapp.activities;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.adapters.CreditsExpandableListAdapter;
import ac.vpn.androidapp.fragments.ThemedAppearanceSetter;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.views.ThemedImageView;
import ac.vpn.androidapp.views.ThemedLinearLayout;
import ac.vpn.androidapp.views.ThemedTextView;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class CreditsActivity extends BaseActivity implements ThemedAppearanceSetter {

    private Toolbar toolbar;
    private ThemedLinearLayout llMainContainer;
    private ThemedImageView ivBack;
    private ThemedTextView tvBack;
    private ThemedTextView tvMainCopyright;
    private ExpandableListView exlvCredits;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_credits);

        llMainContainer = findViewById(R.id.llMainContainer);

        toolbar = findViewById(R.id.toolbar);

        // The back handling and back views are set up only when the layout contains a toolbar.
        if (toolbar != null) {

            toolbar.findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back row acts like the system back action and returns to whichever
                    // screen opened this one.
                    onBackPressed();
                }
            });

            ivBack = toolbar.findViewById(R.id.ivBack);
            tvBack = toolbar.findViewById(R.id.tvBack);
        }

        tvMainCopyright = findViewById(R.id.tvMainCopyright);
        // The current year is passed as a format argument into the string resource, and
        // Html.fromHtml turns the resulting markup into styled spans such as links.
        tvMainCopyright.setText(Html.fromHtml(getString(R.string.copyright_details, String.valueOf(Calendar.getInstance().get(Calendar.YEAR)))));
        // Without LinkMovementMethod the link spans would still be drawn but taps on them would do
        // nothing.
        tvMainCopyright.setMovementMethod(LinkMovementMethod.getInstance());
        tvMainCopyright.setLinkTextColor(ContextCompat.getColor(this, R.color.blue));


        exlvCredits = findViewById(R.id.exlvCredits);
        List<List<String>> copyrightsList = new ArrayList<>();

        // Each group's child list holds exactly one formatted string, which also has the current
        // year inserted, so the initial capacity is 1.
        List<String> copyrightsChild = new ArrayList<>(1);
        copyrightsChild.add(getString(R.string.new_copyright_details_openvpn, String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

        List<String> copyrightsChild2 = new ArrayList<>(1);
        copyrightsChild2.add(getString(R.string.new_copyright_details_openssl, String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

        List<String> copyrightsChild3 = new ArrayList<>(1);
        copyrightsChild3.add(getString(R.string.new_copyright_details_openvpn_android, String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

        // The order of the entries sets the order of the groups on screen; each key is a group
        // header and each value is that group's child rows.
        List<Map.Entry<String, List<String>>> credits = new ArrayList<>();
        credits.add(new AbstractMap.SimpleEntry<>(getString(R.string.new_label_copyright_openvpn), copyrightsChild));
        credits.add(new AbstractMap.SimpleEntry<String, List<String>>(getString(R.string.new_label_copyright_openssl), copyrightsChild2));
        credits.add(new AbstractMap.SimpleEntry<String, List<String>>(getString(R.string.new_label_copyright_openvpn_android), copyrightsChild3));


        // The adapter is given the theme when it is built and is given it again by the later
        // setThemedAppearance call.
        CreditsExpandableListAdapter adapter = new CreditsExpandableListAdapter(this, credits, CommonUtilities.getTheme(this));
        exlvCredits.setAdapter(adapter);
        
        // This runs after setAdapter so that the adapter lookup inside setThemedAppearance finds
        // the adapter.
        setThemedAppearance(CommonUtilities.getTheme(this));
    }

    @Override
    public void setThemedAppearance(int theme) {

        // The toolbar stays transparent for every theme, so the container's themed background
        // shows through it.
        toolbar.setBackgroundResource(android.R.color.transparent);

        llMainContainer.setThemedAppearance(theme);

        ivBack.setThemedAppearance(theme);
        tvBack.setThemedAppearance(theme);
        tvMainCopyright.setThemedAppearance(theme);
                

        // The adapter is read back from the list instead of a field, and the null check covers any
        // call made before an adapter is attached.
        CreditsExpandableListAdapter adapter = (CreditsExpandableListAdapter)exlvCredits.getExpandableListAdapter();
        if (adapter != null) {
            adapter.setTheme(theme);
        }

    }

}
