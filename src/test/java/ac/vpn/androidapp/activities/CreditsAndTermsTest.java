package ac.vpn.androidapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ac.vpn.androidapp.R;

import android.app.Activity;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreditsAndTermsTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void creditsShowTheCopyrightAndOpenANoticeOnTap() {
        CreditsActivity activity = Robolectric.buildActivity(CreditsActivity.class).setup().get();
        // Read from the clock at run time, so the expected range follows the year the test runs
        // in.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertTrue(text(activity, R.id.tvMainCopyright).contains("2016-" + year));

        ExpandableListView notices = activity.findViewById(R.id.exlvCredits);
        // Taps group 1 by position and id. After idling, child 1 is that group's name and child 2
        // is its opened text.
        notices.performItemClick(notices.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OpenSSL", ((TextView) notices.getChildAt(1).findViewById(R.id.tvName)).getText().toString());
        assertTrue(((TextView) notices.getChildAt(2).findViewById(R.id.textX1)).getText().toString().contains("OpenSSL Project."));

        activity.findViewById(R.id.llBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void termsShowTheTermsText() {
        TermsActivity activity = Robolectric.buildActivity(TermsActivity.class).setup().get();
        // The shown text must equal the terms_content string exactly, with nothing added.
        assertEquals(activity.getString(R.string.terms_content), text(activity, R.id.tvContent));
        activity.findViewById(R.id.llBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
