/*
 * A compact row for one engram in a level plan. It shows the cost as "<points>P" and the text "lvl
 * <required> <name>". Up and down buttons pass this tile and its engram to the Listener. An
 * optional prerequisite caption is shown only when setPrereq enabled it before the next setEngram
 * call.
 */
package com.qualabex.arkengramcalc.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualabex.arkengramcalc.R;
import com.qualabex.arkengramcalc.wiki.Engram;

public class EngramPlanTile extends RelativeLayout {

    private static final String TAG = "EngramPlanTile";

    private TextView _pointsTextView;
    private TextView _titleTextView;

    private Button _upButton;
    private Button _downButton;

    private Listener _listener;
    private Engram _engram;

    private TextView _prereqTextView;
    /**
     * Boxed flag, false by default, so the prerequisite row starts hidden.
     */
    private Boolean _showPrereq = false;
    private String _prereqTitle;

    private LinearLayout _prereqLayout;

    /**
     * The click handlers are created once, and both read _engram at click time. A click before
     * setEngram therefore passes null.
     */
    private final OnClickListener _upButton_onClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(_listener != null){
                _listener.onUpButton(EngramPlanTile.this, _engram);
            }
        }
    };

    private final OnClickListener _downButton_onClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(_listener != null){
                _listener.onDownButton(EngramPlanTile.this, _engram);
            }
        }
    };

    public EngramPlanTile(Context context) {
        super(context);
        init();
    }

    public EngramPlanTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EngramPlanTile(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        LayoutInflater.from(getContext()).inflate(R.layout.view_engram_plan_tile, this);

        if(isInEditMode() == false) {
            _pointsTextView = findViewById(R.id.points_textview);
            _titleTextView = findViewById(R.id.title_textview);
            _upButton = findViewById(R.id.up_button);
            _upButton.setOnClickListener(_upButton_onClick);
            _downButton = findViewById(R.id.down_button);
            _downButton.setOnClickListener(_downButton_onClick);
            _prereqLayout = findViewById(R.id.prereq_layout);
            _prereqTextView = findViewById(R.id.prereq_textview);

            // Called here while _engram is still null. populateUi's null check makes this a no-op
            // until setEngram runs.
            populateUi();
        }
    }

    public Engram getEngram(){
        return _engram;
    }

    public void setEngram(Engram engram){
        _engram = engram;
        populateUi();
    }

    /**
     * Only stores the values and does not redraw. Call it before setEngram, or before another
     * setEngram, for the caption to appear.
     */
    public void setPrereq(Boolean show, String title){
        _showPrereq = show;
        _prereqTitle = title;
    }

    public void setListener(Listener listener){
        _listener = listener;
    }

    private void populateUi(){
        // _pointsTextView is null in the layout editor and _engram is null until setEngram. Either
        // case skips all drawing.
        if(_pointsTextView != null && _engram != null){
            _pointsTextView.setText(_engram.getEngramPoints() + "P");
            _titleTextView.setText("lvl " + _engram.getRequiredLevel() + " " + _engram.getEngramName());

            // The caption is shown only when both show is true and a title was given. Otherwise
            // the whole prerequisite layout is hidden.
            if(_showPrereq && _prereqTitle != null){
                _prereqTextView.setText(_prereqTitle);
                _prereqLayout.setVisibility(View.VISIBLE);
            }
            else{
                _prereqLayout.setVisibility(View.GONE);
            }
        }
    }

    public static interface Listener{
        void onUpButton(EngramPlanTile view, Engram item);
        void onDownButton(EngramPlanTile view, Engram engram);
    }
}
