/*
 * Lists every engram as a card in a single-column RecyclerView, lets the user toggle engrams for
 * the current character, and shows the minimum level and remaining engram points. Data arrives
 * through three callbacks. The character listener stores the character and asks App for the engram
 * lists and icons. The engram receiver stores the list and its lookup tables, and the icon
 * receiver fills the icon table one entry at a time or replaces it whole. Each of these paths ends
 * in populateUi, which works only once both a character and a list are present and then rebinds
 * every card.
 */
package com.qualabex.arkengramcalc.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualabex.arkengramcalc.App;
import com.qualabex.arkengramcalc.EngramReceiver;
import com.qualabex.arkengramcalc.IconReceiver;
import com.qualabex.arkengramcalc.R;
import com.qualabex.arkengramcalc.Sender;
import com.qualabex.arkengramcalc.data.ArkCharacter;
import com.qualabex.arkengramcalc.wiki.Engram;
import com.qualabex.utils.misc;

import java.util.Hashtable;
import java.util.List;

public class BudgetPage extends RelativeLayout {
    private final static String TAG = "BudgetPage";

    private RecyclerView _engramList;

    private List<Engram> _engrams;
    private Hashtable<String, Engram> _engramLookup;
    /**
     * Maps an engram name to its adapter position so focusOn can scroll to that card.
     */
    private Hashtable<String, Integer> _engramPositionLookup;
    /**
     * Maps an image name to its bitmap. It starts empty, so cards show the fallback drawable until
     * icons arrive.
     */
    private Hashtable<String, Bitmap> _iconLookup = new Hashtable<>();
    private Button _resetButton;
    private TextView _levelTextView;
    private TextView _epTextView;

    private ArkCharacter _character;

    /**
     * Clears every selection, passes the cleared character to App, then recomputes this page's
     * level and points.
     */
    private final View.OnClickListener _resetButton_onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _character.clearEngram();
            App.get().onCharacterChange(_character);
            populateUi();
        }
    };

    /**
     * Each holder owns one EngramCardView. It acts as the card's click handler and as its Listener
     * for focus requests.
     */
    private class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, EngramCardView.Listener {
        private Engram _e;
        public MyViewHolder(EngramCardView itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setListener(this);
        }

        public EngramCardView getView() {
            return (EngramCardView) itemView;
        }

        /**
         * Binding also recolours the card, because recycled views still carry the previous
         * engram's state.
         */
        public void setEngram(Engram engram) {
            _e = engram;
            ((EngramCardView)itemView).setEngram(engram);
            populateUi();
        }

        /**
         * Toggles the engram, recolours this card, reports the change to App, and then recounts
         * the whole page so neighbouring prerequisite markers refresh too.
         */
        @Override
        public void onClick(View v) {
            if (_character.isEngramSelected(_e)) {
                _character.removeEngram(_e);
            } else {
                _character.selectEngram(_e);
            }
            populateUi();
            App.get().onCharacterChange(_character);
            BudgetPage.this.populateUi();
        }

        /**
         * The card background shows whether the engram is selected. Markers cover at most the
         * first two prerequisites, the first two unlocks and the prep engram; further entries do
         * not appear on the card.
         */
        private void populateUi() {
            if (_character.isEngramSelected(_e)) {
                getView().setCardBackgroundColor(BudgetPage.this.getResources().getColor(R.color.card_selected_bg));
            } else {
                getView().setCardBackgroundColor(BudgetPage.this.getResources().getColor(R.color.card_normal_bg));
            }

            String[] ps = _e.getPrerequisites();
            if (ps != null && ps.length > 0) {
                getView().setPrereq1Selected(_character.isEngramSelected(ps[0]));
            }
            if (ps != null && ps.length > 1) {
                getView().setPrereq2Selected(_character.isEngramSelected(ps[1]));
            }

            String[] ls = _e.getUnlocks();
            if (ls != null && ls.length > 0) {
                getView().setUnlock1Selected(_character.isEngramSelected(ls[0]));
            }
            if (ls != null && ls.length > 1) {
                getView().setUnlock2Selected(_character.isEngramSelected(ls[1]));
            }
            if (!misc.isEmptyOrNull(_e.getPrep())) {
                getView().setPrepSelected(_character.isEngramSelected(_e.getPrep()));
            }
            // Icons are keyed by the engram's image name. A missing entry falls back to the
            // no_image drawable.
            if (_iconLookup != null && _iconLookup.containsKey(_e.getImageName())) {
                getView().setImageIcon(_iconLookup.get(_e.getImageName()));
            } else {
                getView().setImageIcon(BudgetPage.this.getResources().getDrawable(R.drawable.no_image));
            }
        }

        /**
         * Names missing from the position table are ignored. Otherwise the list smooth-scrolls to
         * that engram's card.
         */
        @Override
        public void focusOn(String engramName) {
            if (_engramPositionLookup.containsKey(engramName)) {
                StaggeredGridLayoutManager layout = (StaggeredGridLayoutManager) _engramList.getLayoutManager();
                layout.smoothScrollToPosition(_engramList, null, _engramPositionLookup.get(engramName));
            }
        }
    }
    private RecyclerView.Adapter<MyViewHolder> _recyclerView_adapter = new RecyclerView.Adapter<MyViewHolder>() {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(new EngramCardView(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // While _engrams is null, getItemCount returns 0, so binding should not be reached.
            if (_engrams != null)
                holder.setEngram(_engrams.get(position));
        }

        @Override
        public int getItemCount() {
            return _engrams != null ? _engrams.size() : 0;
        }
    };

    /**
     * Each character change re-requests engrams and icons. The immediate populateUi does nothing
     * until an engram list has been stored.
     */
    private final App.CharacterListener _character_listener = new App.CharacterListener() {
        @Override
        public void onCharacterChange(ArkCharacter character) {
            _character = character;
            App.get().getEngramLists(_engram_receiver);
            App.get().getIcons(_icon_receiver);
            populateUi();
        }
    };

    private final EngramReceiver _engram_receiver = new EngramReceiver() {
        @Override
        public void onComplete(List<Engram> engrams, Hashtable<String, Engram> engramLookup, Hashtable<String, Integer> engramPositionLookup) {
            _engrams = engrams;
            _engramLookup = engramLookup;
            _engramPositionLookup = engramPositionLookup;
            populateUi();
        }
    };

    private final IconReceiver _icon_receiver = new IconReceiver() {
        @Override
        public void onProgress(String message, Object... progress) {
            // Each progress call carries the image name in progress[0] and the bitmap in
            // progress[1]. Each call redraws so icons show up as they load.
            _iconLookup.put((String)progress[0], (Bitmap) progress[1]);
            populateUi();
        }

        @Override
        public void onComplete(Hashtable<String, Bitmap> icons) {
            // The finished table replaces the one built from progress entries.
            _iconLookup = icons;
            populateUi();
        }
    };

    public BudgetPage(Context context) {
        super(context);
        init();
    }

    public BudgetPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BudgetPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.page_budget, this);
        if (!isInEditMode()) {
            // The page is built in code and added to a pager without layout params, so it sets
            // match_parent itself.
            LayoutParams params = (LayoutParams)this.generateDefaultLayoutParams();
            params.width = LayoutParams.MATCH_PARENT;
            params.height = LayoutParams.MATCH_PARENT;
            this.setLayoutParams(params);

            _engramList = findViewById(R.id.engramList_recyclerView);
            // A span count of 1 gives a single vertical column.
            _engramList.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
            _engramList.setAdapter(_recyclerView_adapter);

            _resetButton = findViewById(R.id.reset_button);
            _resetButton.setOnClickListener(_resetButton_onClick);

            _levelTextView = findViewById(R.id.level_textview);
            _epTextView = findViewById(R.id.ep_textview);

            App.get().addCharacterListener(_character_listener);
            // This does nothing until the listener and receivers have supplied a character and
            // engrams.
            populateUi();
        }
    }

    private void populateUi() {
        if (_character != null && _engrams != null) {
            _character.findMinLevel(new Sender.SimpleReceiver<Object, Integer>() {
                @Override
                public void onComplete(Integer... integers) {
                    int minlvl = integers[0];
                    // The figure in brackets is the points still available at the minimum level.
                    // Levels past the table use its last entry. With 30 points used and a table
                    // entry of 50, the text reads "EP 30 (20)".
                    if (minlvl >= App.LEVEL_TOTAL_POINTS.length) {
                        _epTextView.setText("EP " + _character.getUsedPoints() + " (" + (App.LEVEL_TOTAL_POINTS[App.LEVEL_TOTAL_POINTS.length - 1] - _character.getUsedPoints()) + ")");
                    } else {
                        _epTextView.setText("EP " + _character.getUsedPoints() + " (" + (App.LEVEL_TOTAL_POINTS[minlvl] - _character.getUsedPoints()) + ")");
                    }
                    _levelTextView.setText("Min LVL " + minlvl);
                    // All cards are rebound after the totals change, because any selection can
                    // alter prerequisite markers on other cards.
                    _recyclerView_adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Reloads the engram lists and icons for the current character, for example after the database
     * has been cleared.
     */
    public void refresh() {
        App.get().getEngramLists(_engram_receiver);
        App.get().getIcons(_icon_receiver);
    }
}
