/*
 * One level of a plan. A header shows the level number and the points left, and below it is a list
 * of EngramPlanTile rows. setData copies the engram names and rebuilds the rows from the engram
 * lookup that App provides. Tiles are kept sorted by required level and then by name. Tile button
 * presses are turned into increaseLevel or decreaseLevel calls that carry this view's level.
 */
package com.qualabex.arkengramcalc.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualabex.arkengramcalc.App;
import com.qualabex.arkengramcalc.EngramReceiver;
import com.qualabex.arkengramcalc.R;
import com.qualabex.arkengramcalc.wiki.Engram;

import java.util.Hashtable;
import java.util.List;

public class LevelListView extends RelativeLayout {

    private static final String TAG = "LevelListView";

    private TextView _levelTextView;
    private LinearLayout _engramLayout;

    private int _level;
    private int _points;
    private String[] _engrams;
    private Listener _listener;

    /**
     * The up button maps to decreaseLevel, moving the engram to an earlier level. The down button
     * maps to increaseLevel. _listener is used without a check, so setListener must be called
     * before any tile is clicked.
     */
    private final EngramPlanTile.Listener _planTile_listener = new EngramPlanTile.Listener() {
        @Override
        public void onUpButton(EngramPlanTile view, Engram item) {
            _listener.decreaseLevel(_level, item);
        }

        @Override
        public void onDownButton(EngramPlanTile view, Engram engram) {
            _listener.increaseLevel(_level, engram);
        }
    };

    public LevelListView(Context context) {
        super(context);
        init();
    }

    public LevelListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LevelListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        LayoutInflater.from(getContext()).inflate(R.layout.view_level_layout, this);

        if(isInEditMode() == false) {
            _levelTextView = findViewById(R.id.level_TextView);
            _engramLayout = findViewById(R.id.engram_layout);
        }
    }

    public void setListener(Listener listener){
        _listener = listener;
    }

    /**
     * engrams must not be null, since its length is read at once. The names are copied into a new
     * array, so later changes to the caller's array do not affect this view.
     */
    public void setData(String[] engrams, int level, int points){
        _engrams = new String[engrams.length];
        int i = 0;
        for(String s: engrams){
            _engrams[i] = s;
            i++;
        }
        _level = level;
        _points = points;
        populateUI();
    }

    private void populateUI(){
        if(_levelTextView != null && _engrams != null){
            _levelTextView.setText("Level " + _level + " (" + _points + ")");

            // A negative remainder means more points are planned than the level allows, and the
            // header then uses the unselected colour. Zero or more uses the selected colour.
            if(_points < 0){
                _levelTextView.setTextColor(getResources().getColor(R.color.prereq_unselected_fg));
            }
            else{
                _levelTextView.setTextColor(getResources().getColor(R.color.prereq_selected_fg));
            }

            // Old tiles are removed before the lookup is requested, so each rebuild starts from an
            // empty list rather than adding duplicates.
            _engramLayout.removeAllViews();
            App.get().getEngramLists(new EngramReceiver() {
                @Override
                public void onComplete(List<Engram> engrams, Hashtable<String, Engram> engramLookup, Hashtable<String, Integer> _engramPositionLookup) {
                    for(int i=0; i<_engrams.length; i++){
                        String name = _engrams[i];
                        Engram engram = engramLookup.get(name);

                        EngramPlanTile view = new EngramPlanTile(getContext());
                        view.setEngram(engram);
                        view.setListener(_planTile_listener);

                        //add the engram by its level
                        if(_engramLayout.getChildCount() != 0){
                            boolean added = false;
                            for(int j=0; j<_engramLayout.getChildCount(); j++){
                                Engram c = ((EngramPlanTile)_engramLayout.getChildAt(j)).getEngram();
                                //insert it in order
                                if(c.getRequiredLevel() > engram.getRequiredLevel()){
                                    added = true;
                                    _engramLayout.addView(view, j);
                                    break;
                                }
                                else if(c.getRequiredLevel() == engram.getRequiredLevel()){
                                    if(c.getEngramName().compareTo(engram.getEngramName()) > 0){
                                        added = true;
                                        _engramLayout.addView(view, j);
                                        break;
                                    }
                                }
                            }

                            if(!added){
                                _engramLayout.addView(view);
                            }
                        }
                        else{
                            _engramLayout.addView(view);
                        }
                    }
                }
            });
        }
    }

    public static interface Listener{
        void increaseLevel(int level, Engram engram);
        void decreaseLevel(int level, Engram engram);
    }
}
