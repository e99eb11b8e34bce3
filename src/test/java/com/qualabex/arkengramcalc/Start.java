package com.qualabex.arkengramcalc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualabex.arkengramcalc.ui.CalculatorActivity;
import com.qualabex.arkengramcalc.ui.EngramCardView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import static com.qualabex.arkengramcalc.AppRun.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under its host, Robolectric, with the stand-in wiki serving the sample folder
 * stubs/wiki, as on a first run; prints what the screen shows and writes target/screenshot.png.
 * Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppRun {

    /** Before the host creates App, which starts the download. */
    @BeforeClass
    public static void startWiki() throws Exception {
        AppRun.startWiki(new File("stubs/wiki"));
        System.out.println("Wiki stand-in on " + wiki.address());
    }

    @Test
    public void start() throws Exception {
        CalculatorActivity activity = launch().get();
        TabLayout tabs = activity.findViewById(R.id.tablayout);
        System.out.println("Tabs: " + tabs.getTabAt(0).getText() + " | " + tabs.getTabAt(1).getText());
        System.out.println("Overlay: " + (activity.findViewById(R.id.overlay).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", last message: " + ((TextView) activity.findViewById(R.id.progress)).getText().toString().replace('\n', ' '));
        System.out.println("Pick header: " + ((TextView) activity.findViewById(R.id.ep_textview)).getText()
                + " | " + ((TextView) activity.findViewById(R.id.level_textview)).getText());
        screenshot(activity, new File("target/screenshot.png"));

        RecyclerView cards = activity.findViewById(R.id.engramList_recyclerView);
        Set<String> titles = new LinkedHashSet<>();
        for (int i = 0; i < cards.getAdapter().getItemCount(); i++) {
            cards.scrollToPosition(i);
            settle();
            for (EngramCardView card : views(cards, EngramCardView.class)) {
                Drawable icon = ((ImageView) card.findViewById(R.id.imageview)).getDrawable();
                titles.add(((TextView) card.findViewById(R.id.title_textview)).getText() + " ("
                        + ((TextView) card.findViewById(R.id.level_textview)).getText() + ", "
                        + ((TextView) card.findViewById(R.id.ep_textview)).getText() + ", "
                        + (shadowOf(icon).getCreatedFromResId() == R.drawable.no_image ? "no_image" : "icon " + icon.getIntrinsicWidth() + "x" + icon.getIntrinsicHeight()) + ")");
            }
        }
        System.out.println("Cards: " + String.join(", ", titles));
        for (int level = 2; level <= 4; level++)
            System.out.println("Assign: " + String.join(" ", shown(row(activity, level))));
    }

    private static void screenshot(CalculatorActivity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
