/*
 * Shows one character's name, PvP or PvE mode, server, minimum level, points earned and points
 * spent, using a layout inflated into this view. In init the view registers a listener with App;
 * each character change replaces the held character and refills the text views. Level and spent
 * points come back through ArkCharacter's receiver callbacks rather than as return values. In the
 * layout editor's preview the fields stay null, so the view shows the bare layout and never
 * updates.
 */
package com.qualabex.arkengramcalc.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualabex.arkengramcalc.App;
import com.qualabex.arkengramcalc.R;
import com.qualabex.arkengramcalc.Sender;
import com.qualabex.arkengramcalc.data.ArkCharacter;

public class ArkCharacterView extends RelativeLayout {
    private final static String TAG = "ArkCharacterView";

    private TextView _nameTextView;
    private TextView _levelTextView;
    private TextView _pvpTextView;
    private TextView _pointsEarnedTextView;
    private TextView _pointsSpentTextView;
    private TextView _serverTextView;

    private ArkCharacter _arkChar;

    /**
     * Replaces the held character and refills the view on every change App reports.
     */
    private final App.CharacterListener _character_listener = new App.CharacterListener() {
        @Override
        public void onCharacterChange(ArkCharacter character) {
            _arkChar = character;
            populateUi();
        }
    };

    public ArkCharacterView(Context context) {
        super(context);
        init();
    }

    public ArkCharacterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArkCharacterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_ark_character, this);
        // In the editor preview the text views are never looked up and no listener is registered,
        // so populateUi stays a no-op there.
        if (!isInEditMode()) {
            _nameTextView = findViewById(R.id.name_TextView);
            _levelTextView = findViewById(R.id.level_TextView);
            _pvpTextView = findViewById(R.id.pvp_TextView);
            _pointsEarnedTextView = findViewById(R.id.pointsEarned_TextView);
            _pointsSpentTextView = findViewById(R.id.pointsSpent_TextView);
            _serverTextView = findViewById(R.id.server_TextView);
            App.get().addCharacterListener(_character_listener);
        }
    }

    private void populateUi() {
        // Checking _nameTextView also covers the edit-mode case where findViewById was skipped.
        if (_arkChar != null && _nameTextView != null) {
            _nameTextView.setText(_arkChar.name);
            _pvpTextView.setText(_arkChar.isPvp ? "PvP" : "PvE");
            _serverTextView.setText(_arkChar.serverName);
            _arkChar.findMinLevel(new Sender.SimpleReceiver<Object, Integer>() {
                @Override
                public void onComplete(Integer... integers) {
                    // The first received value is the minimum level, so the callback needs at
                    // least one value.
                    _levelTextView.setText("Lvl: " + integers[0]);
                    // levels past the end of the table earn the final total
                    int level = Math.min(integers[0], App.LEVEL_TOTAL_POINTS.length - 1);
                    _pointsEarnedTextView.setText("Points Earned: " + App.LEVEL_TOTAL_POINTS[level]);
                }
            });
            _arkChar.findUsedPoints(new Sender.SimpleReceiver<Object, Integer>() {
                @Override
                public void onComplete(Integer... integers) {
                    _pointsSpentTextView.setText("Points Spent: " + integers[0]);
                }
            });
        }
    }
}
