package com.qualabex.arkengramcalc;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.qualabex.arkengramcalc.ui.ArkCharacterView;
import com.qualabex.arkengramcalc.ui.BudgetPage;
import com.qualabex.arkengramcalc.ui.CalculatorActivity;
import com.qualabex.arkengramcalc.ui.PlanPage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static com.qualabex.arkengramcalc.AppRun.*;
import static org.junit.Assert.*;

/** One test for each job the app sets out to do, through the app as its host starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {

    @BeforeClass
    public static void startWiki() throws Exception {
        AppRun.startWiki(new File("stubs/wiki"));
    }

    @AfterClass
    public static void stopWiki() throws Exception {
        wiki.close();
    }

    @Test
    public void j1_startShowsToolbarTabsPagesDrawerAndOverlay() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        CalculatorActivity activity = launch().get();
        assertNotNull(activity.getSupportActionBar());
        TabLayout tabs = activity.findViewById(R.id.tablayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Pick", tabs.getTabAt(0).getText());
        assertEquals("Assign", tabs.getTabAt(1).getText());
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(1, views(pager, BudgetPage.class).size());
        assertEquals(1, views(pager, PlanPage.class).size());
        assertEquals(1, views(activity.findViewById(R.id.drawer_layout), ArkCharacterView.class).size());
        assertNotNull(activity.findViewById(R.id.progress));
    }
}
