package com.qualabex.arkengramcalc;

import android.content.Context;

import com.qualabex.arkengramcalc.data.ArkCharacter;
import com.qualabex.arkengramcalc.objectstore.StoredObject;
import com.qualabex.arkengramcalc.ui.CalculatorActivity;
import com.qualabex.arkengramcalc.wiki.Engram;
import com.qualabex.arkengramcalc.wiki.WikiQueries;
import com.qualabex.json.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import static com.qualabex.arkengramcalc.AppRun.*;
import static org.junit.Assert.*;

/** The rules the jobs rest on, against a wiki of 101 engrams: Bedroll, E1 to E99 and Ghost. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppRun {

    @BeforeClass
    public static void startWiki() throws Exception {
        File folder = Files.createTempDirectory("wiki").toFile();
        StringBuilder index = new StringBuilder("! Engram !! EP To Unlock\n{{Engrams Table|Bedroll|7|4}}\n");
        for (int i = 1; i < 100; i++) {
            index.append("{{Engrams Table|E").append(i).append("|0|0}}\n");
            write(folder, "E" + i, "|reqlevel = " + (2 + i % 10) + "\n|engrampoints = " + i + "\n");
        }
        // Ghost has no page and comes last; E4 redirects to it
        write(folder, "Engrams", index + "{{Engrams Table|Ghost|0|0}}\n");
        write(folder, "E4", "#REDIRECT [[Ghost]]");
        write(folder, "Bedroll", "#REDIRECT [[Sleeping Bag]]");
        write(folder, "Sleeping Bag", "|requiredlevel = 7\n|engrampoints = 4\n|prerequisite = [[E1]] [[E2]]\n");
        AppRun.startWiki(folder);
    }

    private static void write(File folder, String title, String text) throws Exception {
        Files.write(new File(folder, title + ".txt").toPath(), text.getBytes());
    }

    private static Hashtable<String, Engram> lookup() {
        settle();
        final List<Hashtable<String, Engram>> lookup = new ArrayList<>();
        App.get().getEngramLists(new EngramReceiver() {
            @Override
            public void onComplete(List<Engram> engrams, Hashtable<String, Engram> engramLookup, Hashtable<String, Integer> engramPositionLookup) {
                lookup.add(engramLookup);
            }
        });
        return lookup.get(0);
    }

    private static int minLevel(ArkCharacter character) {
        final int[] level = {0};
        character.findMinLevel(new Sender.SimpleReceiver<Object, Integer>() {
            @Override
            public void onComplete(Integer... integers) {
                level[0] = integers[0];
            }
        });
        return level[0];
    }

    @Test
    public void linksAndWikiPagesAreParsed() {
        assertEquals(Arrays.asList("Stone Pick", "Bow|a bow"), WikiQueries.extractLinks("[[Stone Pick]], [[Bow|a bow]] [[File:Bow.png]] no link"));
        settle();
        List<String> messages = new ArrayList<>();
        List<Engram> engrams = Engram.fromWeb(App.get(), messages::add);
        assertTrue(messages.containsAll(Arrays.asList("Downloading\nengrams 0 to 101", "Downloading\nengrams 50 to 101", "Downloading\nengrams 100 to 101")));
        assertEquals(101, engrams.size());
        assertEquals(101, StoredObject.list(App.get(), "Engram").size());
        Engram e99 = engrams.get(99);
        assertEquals("E99", e99.getEngramName());
        assertEquals(11, e99.getRequiredLevel());
        assertEquals(99, e99.getEngramPoints());
        Engram bedroll = engrams.get(0);
        assertEquals(7, bedroll.getRequiredLevel());
        assertArrayEquals(new String[]{"E1", "E2"}, bedroll.getPrerequisites());
        Engram ghost = engrams.get(100);
        assertEquals("Ghost", ghost.getEngramName());
        assertEquals(0, ghost.getRequiredLevel());
        assertEquals(0, ghost.getEngramPoints());
    }

    @Test
    public void jsonPathsAndACharacterRoundTrip() throws Exception {
        JsonObject pages = new JsonObject("{\"query\":{\"pages\":{\"-1\":{\"revisions\":[{\"*\":\"text\"}]}}}}".getBytes()).getJsonObject("query.pages");
        assertEquals("-1", pages.keys().next());
        assertEquals("text", pages.getString("-1.revisions.0.*"));
        assertThrows(Exception.class, () -> pages.getString("-1.imageinfo.0.url"));
        assertThrows(ParseException.class, () -> new JsonObject("<html>".getBytes()));

        Engram e5 = Engram.fromJson(new JsonObject("{\"engramName\":\"E5\",\"reqlevel\":7,\"engrampoints\":5,\"prerequisite\":[\"E1\",\"E2\"]}".getBytes()));
        assertArrayEquals(new String[]{"E1", "E2"}, e5.getPrerequisites());
        ArkCharacter character = new ArkCharacter();
        character.name = "Ann";
        character.isPvp = true;
        character.selectEngram(e5);
        character.assignEngram("E5", 7, 9);
        ArkCharacter back = ArkCharacter.fromJson(new JsonObject(character.toJson().toByteArray()));
        assertEquals("Ann", back.name);
        assertTrue(back.isPvp);
        assertTrue(back.isEngramSelected("E5"));
        assertArrayEquals(new String[]{"E5"}, back.getEngramsInLevel(9));
        assertArrayEquals(new String[0], back.getEngramsInLevel(7));
    }

    @Test
    public void characterSelectionAndMinimumLevel() throws Exception {
        Hashtable<String, Engram> engrams = lookup();
        ArkCharacter character = new ArkCharacter();
        character.selectEngram(engrams.get("E90"));
        assertArrayEquals(new String[]{"E90"}, character.getEngramsInLevel(2));
        // 90 points need level 12
        assertEquals(12, minLevel(character));
        // a character read back has spent no points until they are counted again
        assertEquals(12, minLevel(ArkCharacter.fromJson(new JsonObject(character.toJson().toByteArray()))));
        character.removeEngram(engrams.get("E90"));
        assertFalse(character.isEngramSelected("E90"));
        assertArrayEquals(new String[0], character.getEngramsInLevel(2));
        assertEquals(0, character.getUsedPoints());
        // E9 needs level 11, its 9 points only level 3
        character.selectEngram(engrams.get("E9"));
        assertEquals(11, minLevel(character));
        character.assignEngram("E9", 11, 12);
        assertArrayEquals(new String[0], character.getEngramsInLevel(11));
        assertArrayEquals(new String[]{"E9"}, character.getEngramsInLevel(12));
        for (Engram engram : engrams.values())
            character.selectEngram(engram);
        assertEquals(71, minLevel(character));
    }

    @Test
    public void planMovesKeepToTheRules() {
        CalculatorActivity activity = launch().get();
        Hashtable<String, Engram> engrams = lookup();
        final List<ArkCharacter> loaded = new ArrayList<>();
        App.get().addCharacterListener(loaded::add);
        ArkCharacter character = loaded.get(0);
        for (String name : new String[]{"E10", "E90", "E5", "Ghost", "E3"})
            character.selectEngram(engrams.get(name));
        character.assignEngram("E10", 2, 7);
        character.assignEngram("E90", 2, 7);
        character.assignEngram("Ghost", 0, 2);
        character.assignEngram("E3", 5, 71);
        App.get().onCharacterChange(character);
        settle();
        assertEquals(Arrays.asList("Level 7 (-57)", "10P|lvl 2 E10", "90P|lvl 2 E90", "5P|lvl 7 E5"), shown(row(activity, 7)));
        // not above the engram's own level, nor above level 2
        move(activity, 7, "E5", R.id.up_button);
        move(activity, 2, "Ghost", R.id.up_button);
        assertEquals(Arrays.asList("Level 2 (8)", "0P|lvl 0 Ghost"), shown(row(activity, 2)));
        assertEquals(4, shown(row(activity, 7)).size());
        move(activity, 7, "E10", R.id.up_button);
        assertEquals(Arrays.asList("Level 6 (30)", "10P|lvl 2 E10"), shown(row(activity, 6)));
        move(activity, 6, "E10", R.id.down_button);
        assertEquals(Arrays.asList("Level 6 (40)"), shown(row(activity, 6)));
        // not below level 71
        move(activity, 71, "E3", R.id.down_button);
        assertEquals(Arrays.asList("Level 71 (1436)", "3P|lvl 5 E3"), shown(row(activity, 71)));
    }

    @Test
    public void storePutGetListDelete() {
        Context app = App.get();
        assertNull(StoredObject.get(app, "Note", "a/b c"));
        StoredObject.put(app, "Note", "a/b c", "one".getBytes());
        StoredObject.put(app, "Note", "a/b c", "two".getBytes(), "two.txt");
        StoredObject.put(app, "Note", "d", "three".getBytes());
        StoredObject two = StoredObject.get(app, "Note", "a/b c");
        assertEquals("two", new String(two.getData()));
        assertEquals("two.txt", two.getFile().getName());
        List<StoredObject> notes = StoredObject.list(app, "Note");
        assertEquals(2, notes.size());
        StoredObject.delete(app, notes.get(0));
        assertNull(StoredObject.get(app, "Note", "a/b c"));
        assertEquals("three", new String(StoredObject.list(app, "Note").get(0).getData()));
    }
}
