package com.qualabex.arkengramcalc;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualabex.arkengramcalc.ui.CalculatorActivity;
import com.qualabex.arkengramcalc.ui.EngramCardView;
import com.qualabex.arkengramcalc.ui.EngramPlanTile;
import com.qualabex.arkengramcalc.ui.LevelListView;

import org.junit.After;
import org.junit.AfterClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.WikiStub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app as its host does, against the stand-in wiki, and waits for its background work. */
public class AppRun {
    static WikiStub wiki;

    static void startWiki(File folder) throws Exception {
        wiki = new WikiStub(folder, 0);
        System.setProperty("arkengramcalc.wiki", wiki.address());
    }

    /** Background work left running would write into the next test's storage. */
    @After
    public void finish() {
        settle();
    }

    @AfterClass
    public static void stopWiki() throws Exception {
        wiki.close();
    }

    /**
     * Lets the background tasks and the main looper run until both have been idle for 50 ms: a
     * task just handed to a pool thread is for a moment neither queued nor counted active.
     */
    static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 5; ) {
            if (System.currentTimeMillis() > end)
                fail("the app did not settle");
            long done = pool.getCompletedTaskCount();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            boolean idle = pool.getActiveCount() == 0 && pool.getCompletedTaskCount() == done && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
        }
    }

    static ActivityController<CalculatorActivity> launch() {
        ActivityController<CalculatorActivity> controller = Robolectric.buildActivity(CalculatorActivity.class).setup();
        settle();
        return controller;
    }

    /** A new App on the same storage, as the host makes one after a restart. */
    static void restart() {
        App app = new App();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, app, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The first text view under root with exactly this text, or null. */
    static TextView text(View root, String text) {
        for (TextView view : views(root, TextView.class))
            if (view.getText().toString().equals(text))
                return view;
        return null;
    }

    /** Runs the work with the wiki's address pointing at a closed port. */
    static void withoutWiki(Runnable work) {
        System.setProperty("arkengramcalc.wiki", "http://127.0.0.1:1");
        try {
            work.run();
        } finally {
            System.setProperty("arkengramcalc.wiki", wiki.address());
        }
    }

    /** The Pick page's card of that engram, scrolled into view. */
    static EngramCardView card(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.engramList_recyclerView);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            settle();
            for (EngramCardView card : views(list, EngramCardView.class))
                if (((TextView) card.findViewById(R.id.title_textview)).getText().toString().equals(name))
                    return card;
        }
        throw new AssertionError("no card " + name);
    }

    /** Taps the cards of these engrams on the Pick page. */
    static void select(Activity activity, String... names) {
        for (String name : names) {
            card(activity, name).performClick();
            settle();
        }
    }

    /** The Assign page's row of that level, scrolled into view. */
    static LevelListView row(Activity activity, int level) {
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        RecyclerView list = activity.findViewById(R.id.levellist_recyclerView);
        list.scrollToPosition(level - 2);
        settle();
        for (LevelListView row : views(list, LevelListView.class))
            if (((TextView) row.findViewById(R.id.level_TextView)).getText().toString().startsWith("Level " + level + " ("))
                return row;
        throw new AssertionError("no row " + level);
    }

    /** The row's heading, then "points|title" of each tile in order. */
    static List<String> shown(LevelListView row) {
        List<String> shown = new ArrayList<>();
        shown.add(((TextView) row.findViewById(R.id.level_TextView)).getText().toString());
        for (EngramPlanTile tile : views(row, EngramPlanTile.class))
            shown.add(((TextView) tile.findViewById(R.id.points_textview)).getText() + "|" + ((TextView) tile.findViewById(R.id.title_textview)).getText());
        return shown;
    }

    /** Taps the up or down button of the engram's tile in that level's row. */
    static void move(Activity activity, int level, String name, int button) {
        for (EngramPlanTile tile : views(row(activity, level), EngramPlanTile.class))
            if (tile.getEngram().getEngramName().equals(name)) {
                tile.findViewById(button).performClick();
                settle();
                return;
            }
        throw new AssertionError("no tile " + name + " in level " + level);
    }

    static int color(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }
}
