/*
 * A scrolling plan with one LevelListView per level, starting at level 2. When App reports a
 * character change, running point totals and each engram's assigned level are rebuilt before the
 * list redraws. Each row shows the points left at its level. Tile moves change the character
 * through assignEngram and report it back through App.onCharacterChange.
 */
package com.qualabex.arkengramcalc.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.qualabex.arkengramcalc.App;
import com.qualabex.arkengramcalc.EngramReceiver;
import com.qualabex.arkengramcalc.R;
import com.qualabex.arkengramcalc.data.ArkCharacter;
import com.qualabex.arkengramcalc.wiki.Engram;

import java.util.Hashtable;
import java.util.List;

public class PlanPage extends RelativeLayout {

    private static final String TAG = "PlanPage";

    private RecyclerView _levelList;
    private ArkCharacter _character;

    private final RecyclerView.Adapter<MyViewHolder> _recyclerView_adapter = new RecyclerView.Adapter<MyViewHolder>() {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(new LevelListView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Rows start at level 2, so position 0 is level 2 and position 3 is level 5.
            int level = position + 2;

            try {
                // Points left = LEVEL_TOTAL_POINTS[level] minus the running total of engram points
                // for levels 2 up to this level. Any exception is printed and the holder keeps its
                // previous data. One example is _character still being null before the first
                // change.
                holder.getView().setData(_character.getEngramsInLevel(level), level, App.LEVEL_TOTAL_POINTS[level] - _character.pointsPerLevelLookup.get(level));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // One row for each index of LEVEL_TOTAL_POINTS from 2 to its last index.
            return App.LEVEL_TOTAL_POINTS.length-2;
        }
    };

    private final App.CharacterListener _characterListener = new App.CharacterListener() {
        @Override
        public void onCharacterChange(ArkCharacter character) {
            _character = character;

            // Cleared before the recount so no totals from the previous character or plan are left
            // over.
            _character.pointsPerLevelLookup.clear();

            App.get().getEngramLists(new EngramReceiver() {
                @Override
                public void onComplete(List<Engram> engrams, Hashtable<String, Engram> engramLookup, Hashtable<String, Integer> _engramPositionLookup) {
                    // p is not reset between levels, so each entry is cumulative. For example,
                    // engrams costing 3 and 5 at level 2 and 4 at level 3 store 2→8 and 3→12.
                    int p = 0;
                    for(int level=2; level<App.LEVEL_TOTAL_POINTS.length; level++){
                        String[] names = _character.getEngramsInLevel(level);
                        for(String name: names){
                            p += engramLookup.get(name).getEngramPoints();
                            _character.assignedLevelLookup.put(name, level);
                        }

                        _character.pointsPerLevelLookup.put(level, p);
                    }

                    // Redraws only after the totals exist, because onBindViewHolder reads
                    // pointsPerLevelLookup for every level.
                    populateUi();
                }
            });
        }
    };

    public PlanPage(Context context) {
        super(context);
        init();
    }

    public PlanPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlanPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        LayoutInflater.from(getContext()).inflate(R.layout.page_plan, this);

        if(isInEditMode() == false) {
            _levelList = findViewById(R.id.levellist_recyclerView);

            _levelList.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
            _levelList.setAdapter(_recyclerView_adapter);

            // Registration happens only at run time. From then on, every character change rebuilds
            // the totals and redraws this page.
            App.get().addCharacterListener(_characterListener);
        }
    }

    private void populateUi(){
        if(_levelList != null && _character != null) {
            _recyclerView_adapter.notifyDataSetChanged();
        }
    }

    private class MyViewHolder extends RecyclerView.ViewHolder implements LevelListView.Listener{

        public MyViewHolder(LevelListView itemView) {
            super(itemView);

            itemView.setListener(this);
        }

        public LevelListView getView() {
            return (LevelListView) itemView;
        }

        @Override
        public void increaseLevel(int currentLevel, Engram engram) {
            // Blocks moving an engram past the last index of LEVEL_TOTAL_POINTS, the final row.
            if(currentLevel < App.LEVEL_TOTAL_POINTS.length-1) {
                _character.assignEngram(engram.getEngramName(), currentLevel, currentLevel + 1);
                App.get().onCharacterChange(_character);
            }
        }

        @Override
        public void decreaseLevel(int currentLevel, Engram engram) {
            // An engram never moves below level 2 or below the level it requires. For example, an
            // engram that requires level 5 and sits at 7 moves to 6. At 5, nothing happens.
            if(currentLevel > 2 && currentLevel != engram.getRequiredLevel()) {
                _character.assignEngram(engram.getEngramName(), currentLevel, currentLevel - 1);
                App.get().onCharacterChange(_character);
            }
        }
    }
}
