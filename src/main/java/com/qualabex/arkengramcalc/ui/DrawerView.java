/*
 * Holds the drawer's contents: an ArkCharacterView and an add-character control, both inflated
 * from a layout. Outside edit mode it registers with App as a character listener and keeps the
 * latest character in _char.
 */
package com.qualabex.arkengramcalc.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qualabex.arkengramcalc.App;
import com.qualabex.arkengramcalc.R;
import com.qualabex.arkengramcalc.data.ArkCharacter;

public class DrawerView extends RelativeLayout {
    private final static String TAG = "DrawerView";

    private ArkCharacterView _primaryView;
    private View _addCharacterView;
    private ArkCharacter _char;

    public DrawerView(Context context) {
        super(context);
        init();
    }

    public DrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The embedded ArkCharacterView registers its own listener in its own init, so it updates
     * independently of this class.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_drawer, this);
        if (!isInEditMode()) {
            _primaryView = findViewById(R.id.character_view);
            _addCharacterView = findViewById(R.id.addCharacter_View);
            _addCharacterView.setOnClickListener(_addCharacter_onClick);
            App.get().addCharacterListener(_app_characterListener);
        }

    }

    private void populateUi() {
        if (_char != null && _primaryView != null) {
        }
    }

    /**
     * Tapping the add-character control shows a short toast.
     */
    private final View.OnClickListener _addCharacter_onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Toast.makeText(getContext(), "Test", Toast.LENGTH_SHORT).show();

        }
    };


    /**
     * Stores each character App reports and then calls populateUi.
     */
    private final App.CharacterListener _app_characterListener = new App.CharacterListener() {
        @Override
        public void onCharacterChange(ArkCharacter character) {
            _char = character;
            populateUi();
        }
    };
}
