package com.melviria.ingressportalcalc;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.norlebex.gdprconsent.ConsentStatus;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The pages as the pager of Activity_Main builds them, typed into.
 */
public class PagesTest extends AppTest {
    private Activity_Main activity;

    @Before
    public void startApp() {
        storeConsent(ConsentStatus.PERSONALIZED);
        activity = Robolectric.buildActivity(Activity_Main.class).setup().get();
    }

    private View page(int position) {
        activity.selectPage(position);
        idle();
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.startactivity_pager + ":" + position).requireView();
    }

    /**
     * Types values into the fields of the page and gives its result.
     */
    private String compute(int position, String... values) {
        View page = page(position);
        LinearLayout items = page.findViewById(R.id.page_items);
        int field = 0;
        for (int i = 0; i < items.getChildCount(); i++) {
            if (items.getChildAt(i) instanceof EditText) {
                ((EditText) items.getChildAt(i)).setText(values[field++]);
            }
        }
        assertEquals(values.length, field);
        return ((TextView) page.findViewById(R.id.page_result)).getText().toString();
    }

    @Test
    public void buttonsShowTheirPages() {
        LinearLayout buttons = page(0).findViewById(R.id.page_items);
        assertEquals(13, buttons.getChildCount());
        TextView last = (TextView) buttons.getChildAt(12);
        assertEquals(activity.getString(R.string.portalatackrange_title), last.getText().toString());
        last.performClick();
        assertEquals(13, ((ViewPager) activity.findViewById(R.id.startactivity_pager)).getCurrentItem());
    }

    @Test
    public void calculatorsComputeFromTypedInput() {
        assertEquals("Portal level: 6", compute(1, "8", "8", "7", "7", "6", "6", "5", "5"));
        assertEquals("Portal level: 1", compute(1, "1", "0", "0", "0", "0", "0", "0", "0"));
        assertEquals("XMP bursters needed: 40", compute(2, "8", "1"));
        assertEquals("XMP bursters needed: 2", compute(2, "5", "8"));
        assertEquals("Agent level: 2\nAP to the next level: 17500", compute(3, "2500"));
        assertEquals("Agent level: 16", compute(3, "40000000"));
        assertEquals("L1 resonators: 8\nL2 resonators: 4\nL3 resonators: 4", compute(4, "3"));
        assertEquals(8, compute(4, "16").split("\n").length);
        assertEquals("AP: 1813", compute(5, "2", "1", "1"));
        String[] agents = {"1", "1", "1", "1", "1", "2", "3", "8"};
        String[] portals = {"1", "1", "2", "3", "4", "4", "5", "5"};
        for (int level = 1; level <= 8; level++) {
            assertEquals("Level 8 agents needed: " + agents[level - 1], compute(6, "" + level));
            assertEquals("Portal level: " + portals[level - 1], compute(7, "" + level));
        }
        assertEquals("XM capacity: 6000\nPortal with 8: 48000", compute(8, "8"));
        assertEquals("Damage: 2700\nRange: 168 m", compute(9, "8"));
        assertEquals("XM cost: 1200\nAP: 300", compute(10, "8", "3"));
        assertEquals("Deploy a resonator: 250 XM\nFire an XMP burster: 50 XM", compute(11, "5"));
        assertEquals("XM recovered: 800", compute(12, "4", "10"));
        assertEquals("Range: 160 m", compute(13, "1"));
        assertEquals("Range: 655.36 km", compute(13, "8"));
    }

    @Test
    public void emptyOrOutOfRangeFieldsShowAMessage() {
        assertEquals(activity.getString(R.string.calc_empty), compute(2, "8", ""));
        assertEquals("XMP burster level must be 1 to 8.", compute(2, "8", "9"));
        assertEquals("Resonator 3 level (0 = empty) must be 0 to 8.", compute(1, "8", "8", "9", "7", "6", "6", "5", "5"));
    }
}
