/*
 * Checks each user-facing job of the app end to end under Robolectric: every test launches
 * CalculatorActivity through AppRun against a WikiStub serving stubs/wiki, drives it with taps and
 * menu clicks, waits with settle, and then reads the views and the StoredObject store. Some tests
 * begin with settle and restart the App on its existing storage so that startup reads what is
 * already stored. The wiki address reaches the app through the arkengramcalc.wiki system property,
 * which withoutWiki points at a closed port and the refresh test points at a second stub.
 */
package com.qualabex.arkengramcalc;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualabex.arkengramcalc.objectstore.StoredObject;
import com.qualabex.arkengramcalc.ui.ArkCharacterView;
import com.qualabex.arkengramcalc.ui.BudgetPage;
import com.qualabex.arkengramcalc.ui.CalculatorActivity;
import com.qualabex.arkengramcalc.ui.PlanPage;
import com.qualabex.arkengramcalc.wiki.Engram;
import com.qualabex.json.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import stubs.WikiStub;

import static com.qualabex.arkengramcalc.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** One test for each job the app sets out to do, through the app as its host starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest extends AppRun {

    @BeforeClass
    public static void startWiki() throws Exception {
        AppRun.startWiki(new File("stubs/wiki"));
    }

    @Test
    public void j1_startShowsToolbarTabsPagesDrawerAndOverlay() {
        // StoredObject casts the application context to App to find its storage path, so the store
        // depends on this holding.
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        CalculatorActivity activity = launch().get();
        assertNotNull(activity.getSupportActionBar());
        TabLayout tabs = activity.findViewById(R.id.tablayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Pick", tabs.getTabAt(0).getText());
        assertEquals("Assign", tabs.getTabAt(1).getText());
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // The pages are found by walking the pager's view tree, so exactly one of each must be
        // attached after launch.
        assertEquals(1, views(pager, BudgetPage.class).size());
        assertEquals(1, views(pager, PlanPage.class).size());
        assertEquals(1, views(activity.findViewById(R.id.drawer_layout), ArkCharacterView.class).size());
        assertNotNull(activity.findViewById(R.id.progress));
    }

    @Test
    public void j2_firstRunDownloadsEveryEngramFromTheWiki() throws Exception {
        CalculatorActivity activity = launch().get();
        // By the time launch returns the download has finished: the progress text keeps its last
        // message while the overlay is already hidden.
        assertEquals("Download\nComplete!", ((TextView) activity.findViewById(R.id.progress)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.overlay).getVisibility());
        // Each downloaded engram is one stored Engram object; ten are expected from stubs/wiki.
        assertEquals(10, StoredObject.list(activity, "Engram").size());
        // Bedroll's page redirects to Sleeping Bag's
        Engram bedroll = Engram.fromJson(new JsonObject(StoredObject.get(activity, "Engram", "Bedroll").getData()));
        // The stored JSON is read back through Engram.fromJson, so this checks the stored form as
        // well as the download.
        assertEquals(4, bedroll.getRequiredLevel());
        assertEquals(4, bedroll.getEngramPoints());
    }

    @Test
    public void j2_withoutTheWikiTheOverlaySaysSoThenHides() {
        // Lets any background work already started finish, so it cannot write into the store after
        // it is cleared.
        settle();
        // With no engrams stored and no wiki reachable, the next start has to try a download and
        // fail.
        Engram.clearDatabase(App.get());
        withoutWiki(() -> {
            // A fresh App sees the emptied store while the wiki address points at a closed port.
            restart();
            CalculatorActivity activity = launch().get();
            View overlay = activity.findViewById(R.id.overlay);
            assertEquals(View.VISIBLE, overlay.getVisibility());
            assertEquals("Could not download data,\nplease check your connection.", ((TextView) activity.findViewById(R.id.progress)).getText().toString());
            // The overlay is still visible after launch's settle, so its hide is delayed;
            // advancing the main looper's clock by ten seconds lets it run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(View.GONE, overlay.getVisibility());
        });
    }

    @Test
    public void j3_laterStartReadsTheStoreWithoutTheWiki() {
        settle();
        withoutWiki(() -> {
            // Offline, the App and activity must build the Pick page from stored engrams alone, so
            // they have to be in the store already.
            restart();
            CalculatorActivity activity = launch().get();
            assertEquals(View.GONE, activity.findViewById(R.id.overlay).getVisibility());
            // All ten engrams appear although nothing could be downloaded.
            assertEquals(10, ((RecyclerView) activity.findViewById(R.id.engramList_recyclerView)).getAdapter().getItemCount());
            // card scrolls the list until the Bow card is bound, so its level text can be read.
            assertEquals("LVL 10", ((TextView) card(activity, "Bow").findViewById(R.id.level_textview)).getText().toString());
        });
    }

    @Test
    public void j4_iconsAreStoredScaledAndShownOnTheCards() throws Exception {
        CalculatorActivity activity = launch().get();
        File stored = StoredObject.get(activity, "EngramImage", "Bow").getFile();
        // The stored icon file must begin with the PNG signature, checked on its first four bytes.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(Files.readAllBytes(stored.toPath()), 4));
        // Stored at 96 by 48 pixels; the card's bitmap below has the same width, so it shows the
        // stored image.
        assertEquals(96, BitmapFactory.decodeFile(stored.getPath()).getWidth());
        assertEquals(48, BitmapFactory.decodeFile(stored.getPath()).getHeight());
        ImageView bow = card(activity, "Bow").findViewById(R.id.imageview);
        assertEquals(96, ((BitmapDrawable) bow.getDrawable()).getBitmap().getWidth());
        // An engram without an icon has no EngramImage object, and its card falls back to the
        // no_image drawable.
        assertNull(StoredObject.get(activity, "EngramImage", "Spear"));
        ImageView spear = card(activity, "Spear").findViewById(R.id.imageview);
        assertEquals(R.drawable.no_image, shadowOf(spear.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void j5_aTapSelectsOrDeselectsAndTheHeaderFollows() {
        CalculatorActivity activity = launch().get();
        // select taps the card and settles, so the colors and header checked below reflect the
        // tap.
        select(activity, "Stone Hatchet");
        assertEquals(color(R.color.card_selected_bg), card(activity, "Stone Hatchet").getCardBackgroundColor().getDefaultColor());
        // text searches only under the given header view and needs the whole text to match, e.g.
        // "EP 3 (5)" but not "EP 3".
        assertNotNull(text(activity.findViewById(R.id.ep_textview), "EP 3 (5)"));
        assertNotNull(text(activity.findViewById(R.id.level_textview), "Min LVL 2"));
        // Torch lists Stone Hatchet as its first prerequisite, and that label takes the selected
        // color once Stone Hatchet is picked.
        TextView prerequisite = card(activity, "Torch").findViewById(R.id.prereq1);
        assertEquals("Stone Hatchet", prerequisite.getText().toString());
        assertEquals(color(R.color.prereq_selected_fg), prerequisite.getCurrentTextColor());
        // A second tap on the same card deselects it, restoring the normal background, the
        // unselected prerequisite color and the zero header.
        select(activity, "Stone Hatchet");
        assertEquals(color(R.color.card_normal_bg), card(activity, "Stone Hatchet").getCardBackgroundColor().getDefaultColor());
        assertEquals(color(R.color.prereq_unselected_fg), ((TextView) card(activity, "Torch").findViewById(R.id.prereq1)).getCurrentTextColor());
        assertNotNull(text(activity.findViewById(R.id.ep_textview), "EP 0 (0)"));
    }

    @Test
    public void j6_resetClearsTheSelection() {
        CalculatorActivity activity = launch().get();
        select(activity, "Stone Hatchet", "Bow");
        // Reset has to clear both selected engrams at once, bringing the header back to zero
        // points and level 1.
        activity.findViewById(R.id.reset_button).performClick();
        settle();
        assertNotNull(text(activity.findViewById(R.id.ep_textview), "EP 0 (0)"));
        assertNotNull(text(activity.findViewById(R.id.level_textview), "Min LVL 1"));
        assertEquals(color(R.color.card_normal_bg), card(activity, "Bow").getCardBackgroundColor().getDefaultColor());
    }

    @Test
    public void j7_aTapOnALinkedNameScrollsToThatEngram() {
        CalculatorActivity activity = launch().get();
        RecyclerView list = activity.findViewById(R.id.engramList_recyclerView);
        // No bound card shows LVL 5 before the tap, so finding it afterwards shows the list
        // scrolled to Mortar and Pestle.
        assertNull(text(list, "LVL 5"));
        TextView unlock = card(activity, "Campfire").findViewById(R.id.unlocks1);
        assertEquals("Mortar and Pestle", unlock.getText().toString());
        unlock.performClick();
        settle();
        assertNotNull(text(list, "LVL 5"));
    }

    @Test
    public void j8_assignPageListsLevelsAndMovesEngrams() {
        CalculatorActivity activity = launch().get();
        select(activity, "Torch", "Stone Hatchet", "Campfire");
        // Each entry after the heading reads "points|title" as built by shown; the three level 2
        // engrams share row 2 in name order, not in the order they were tapped.
        assertEquals(Arrays.asList("Level 2 (-1)", "3P|lvl 2 Campfire", "3P|lvl 2 Stone Hatchet", "3P|lvl 2 Torch"), shown(row(activity, 2)));
        // The heading's color follows its number: the unselected color while it reads -1 here, the
        // selected color once it reads 2 below.
        assertEquals(color(R.color.prereq_unselected_fg), ((TextView) row(activity, 2).findViewById(R.id.level_TextView)).getCurrentTextColor());
        // Moving Campfire down takes its tile from row 2 into row 3 and changes both headings.
        move(activity, 2, "Campfire", R.id.down_button);
        assertEquals(Arrays.asList("Level 2 (2)", "3P|lvl 2 Stone Hatchet", "3P|lvl 2 Torch"), shown(row(activity, 2)));
        assertEquals(color(R.color.prereq_selected_fg), ((TextView) row(activity, 2).findViewById(R.id.level_TextView)).getCurrentTextColor());
        assertEquals(Arrays.asList("Level 3 (7)", "3P|lvl 2 Campfire"), shown(row(activity, 3)));
        // Moving it back up empties row 3 and leaves row 2 with its heading and three tiles again.
        move(activity, 3, "Campfire", R.id.up_button);
        assertEquals(Arrays.asList("Level 3 (7)"), shown(row(activity, 3)));
        assertEquals(4, shown(row(activity, 2)).size());
        // row scrolls to position level - 2, so position 0 is level 2 and these 70 rows run up to
        // level 71.
        assertEquals(70, ((RecyclerView) activity.findViewById(R.id.levellist_recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void j9_theCharacterIsSavedOnPauseAndLoadedAtTheNextStart() {
        ActivityController<CalculatorActivity> controller = launch();
        select(controller.get(), "Torch", "Stone Hatchet", "Campfire");
        move(controller.get(), 2, "Campfire", R.id.down_button);
        // Pausing is what saves the character; settle lets the save finish before the App is
        // replaced.
        controller.pause();
        settle();
        restart();
        CalculatorActivity activity = launch().get();
        // The new App and activity load the saved selection and the plan with Campfire still in
        // row 3.
        assertEquals(color(R.color.card_selected_bg), card(activity, "Campfire").getCardBackgroundColor().getDefaultColor());
        assertEquals(Arrays.asList("Level 3 (7)", "3P|lvl 2 Campfire"), shown(row(activity, 3)));
        // 9 points need level 3, though every engram is a level 2 one
        View character = activity.findViewById(R.id.character_view);
        assertNotNull(text(character, "Lvl: 3"));
        assertNotNull(text(character, "Points Spent: 9"));
    }

    @Test
    public void j9_anUnreadableCharacterGivesTheDefault() {
        settle();
        // Puts text that is not JSON where the selected character is stored, so loading it has to
        // fall back to the default character.
        StoredObject.put(App.get(), "Character", "Selected", "{not json".getBytes());
        restart();
        View character = launch().get().findViewById(R.id.character_view);
        // The default character has nothing spent.
        assertNotNull(text(character, "Joe"));
        assertNotNull(text(character, "Points Spent: 0"));
    }

    @Test
    public void j10_menuWikiOpensTheWikiInABrowser() {
        CalculatorActivity activity = launch().get();
        shadowOf(activity).clickMenuItem(R.id.action_wiki);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The menu opens this fixed address, not the stub address held in the system property.
        assertEquals("http://ark.gamepedia.com/", intent.getDataString());
    }

    @Test
    public void j11_refreshDataDownloadsAgainAndReloadsThePickPage() throws Exception {
        CalculatorActivity activity = launch().get();
        // offline, the stored engrams stay
        withoutWiki(() -> {
            shadowOf(activity).clickMenuItem(R.id.action_refresh_data);
            settle();
        });
        assertEquals(10, StoredObject.list(activity, "Engram").size());
        // Copies the stub's files into a temporary folder so one more engram can be added without
        // touching stubs/wiki.
        File folder = Files.createTempDirectory("wiki").toFile();
        for (File file : new File("stubs/wiki").listFiles())
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
        // Appends one more table row to the engram list and gives that engram its own page with
        // level 5 and 4 points.
        Files.write(new File(folder, "Engrams.txt").toPath(), "{{Engrams Table|Spyglass|5|4}}".getBytes(), java.nio.file.StandardOpenOption.APPEND);
        Files.write(new File(folder, "Spyglass.txt").toPath(), "|reqlevel = 5\n|engrampoints = 4\n".getBytes());
        // A second stub on the changed folder; the property points the app at it until the finally
        // block restores the first.
        WikiStub changed = new WikiStub(folder, 0);
        System.setProperty("arkengramcalc.wiki", changed.address());
        try {
            shadowOf(activity).clickMenuItem(R.id.action_refresh_data);
            // Right after the click and before any settling, the overlay is up and names the
            // clearing step that begins the refresh.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.overlay).getVisibility());
            assertEquals("Clearing Database", ((TextView) activity.findViewById(R.id.progress)).getText().toString());
            settle();
            assertEquals(View.GONE, activity.findViewById(R.id.overlay).getVisibility());
            // After settling the store holds eleven engrams, and the reloaded Pick page has a
            // Spyglass card at level 5.
            assertEquals(11, StoredObject.list(activity, "Engram").size());
            assertEquals("LVL 5", ((TextView) card(activity, "Spyglass").findViewById(R.id.level_textview)).getText().toString());
        } finally {
            changed.close();
            System.setProperty("arkengramcalc.wiki", wiki.address());
        }
    }

    @Test
    public void j12_drawerShowsTheCharacterAndItsAddEntryToasts() {
        CalculatorActivity activity = launch().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer starts locked closed, so it cannot be swiped open, yet the character view is
        // in the layout for the checks below.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        select(activity, "Smithy");
        View character = activity.findViewById(R.id.character_view);
        // Each expected text is also passed as the assertion message, so a failure names the text
        // that was not found.
        for (String shown : new String[]{"Joe", "PvE", "local", "Lvl: 10", "Points Earned: 76", "Points Spent: 12"})
            assertNotNull(shown, text(character, shown));
        activity.findViewById(R.id.addCharacter_View).performClick();
        assertEquals("Test", ShadowToast.getTextOfLatestToast());
    }
}
