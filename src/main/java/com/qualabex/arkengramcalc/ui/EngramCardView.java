/*
 * A card that shows one engram's name, required level, point cost, up to two prerequisites, up to
 * two unlocks and the station it is crafted in. setEngram fills the views and hides any row that
 * has no data. Tapping a prerequisite, unlock or crafting row sends that engram name to the
 * Listener through focusOn. The set...Selected methods recolour those rows. Child views are looked
 * up only outside the layout editor, so setEngram and the setters must only be called at run time.
 */
package com.qualabex.arkengramcalc.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualabex.arkengramcalc.R;
import com.qualabex.arkengramcalc.wiki.Engram;
import com.qualabex.utils.misc;

public class EngramCardView extends CardView {

    private static final String TAG = "EngramCardView";

    private TextView _titleTextView;
    private TextView _levelTextView;
    private TextView _epTextView;

    private TextView _prereqTitle;
    private TextView _prereq1TextView;
    private TextView _prereq2TextView;

    private TextView _unlockTitle;
    private TextView _unlock1TextView;
    private TextView _unlock2TextView;

    private TextView _craftInTitle;
    private TextView _craftInTextView;

    private ImageView _imageview;

    private Listener _listener;
    private Engram _engram;

    /**
     * Index 0 holds the selected text colour and index 1 the unselected one. Every set...Selected
     * method picks its colour by this index.
     */
    private int[] _prereq_colors = new int[2];

    public EngramCardView(Context context) {
        super(context);
        init();
    }

    public EngramCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EngramCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the card layout into this view. It then caches each child view and wires the click
     * handlers that forward engram names to _listener.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_engram_card, this);

        // In the layout editor, resources and child lookups are skipped. All view fields stay null
        // there, and only the inflated layout is drawn.
        if (isInEditMode() == false) {
            _prereq_colors[0] = getContext().getResources().getColor(R.color.prereq_selected_fg);
            _prereq_colors[1] = getContext().getResources().getColor(R.color.prereq_unselected_fg);

            _imageview = findViewById(R.id.imageview);
            _titleTextView = findViewById(R.id.title_textview);
            _levelTextView = findViewById(R.id.level_textview);
            _epTextView = findViewById(R.id.ep_textview);

            _prereqTitle = findViewById(R.id.prereq_title);

            _unlockTitle = findViewById(R.id.unlocks_title);

            _unlock1TextView = findViewById(R.id.unlocks1);
            _unlock1TextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(_listener != null) {
                        // The unlock name is read from _engram when the row is clicked, not from
                        // the row's text. So it always matches the engram passed to the last
                        // setEngram call.
                        _listener.focusOn(_engram.getUnlocks()[0]);
                    }
                }
            });
            _unlock2TextView = findViewById(R.id.unlocks2);
            _unlock2TextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(_listener != null) {
                        _listener.focusOn(_engram.getUnlocks()[1]);
                    }
                }
            });

            _craftInTitle = findViewById(R.id.craftin_title);
            _craftInTextView = findViewById(R.id.craftin);
            _craftInTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(_listener != null) {
                        _listener.focusOn(_engram.getPrep());
                    }
                }
            });

            _prereq1TextView = findViewById(R.id.prereq1);
            _prereq1TextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(_listener != null) {
                        // Prerequisite rows send their own displayed text, which setEngram set
                        // from getPrerequisites().
                        _listener.focusOn(_prereq1TextView.getText().toString());
                    }
                }
            });
            _prereq2TextView = findViewById(R.id.prereq2);
            _prereq2TextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(_listener != null) {
                        _listener.focusOn(_prereq2TextView.getText().toString());
                    }
                }
            });
        }
    }

    public void setListener(Listener listener) {
        _listener = listener;
    }

    /**
     * Refreshes every view from the engram each time it is called. Rows left over from the
     * previous engram are hidden again when the new one has fewer entries.
     */
    public void setEngram(Engram engram) {
        _engram = engram;
        _titleTextView.setText(engram.getEngramName());
        _levelTextView.setText("LVL " + engram.getRequiredLevel());
        _epTextView.setText(engram.getEngramPoints() + " EP");

        // Only the first two prerequisites are shown. For example, {"A"} shows the title and row 1
        // with "A" and hides row 2. {"A","B","C"} shows A and B and never displays C. Null and an
        // empty array both hide all three views.
        String[] ps = engram.getPrerequisites();
        if(ps == null || ps.length == 0){
            _prereqTitle.setVisibility(View.GONE);
        }
        else {
            _prereqTitle.setVisibility(View.VISIBLE);
        }

        if(ps == null || ps.length <= 0){
            _prereq1TextView.setVisibility(View.GONE);
        }
        else {
            _prereq1TextView.setText(ps[0]);
            _prereq1TextView.setVisibility(View.VISIBLE);
        }

        if(ps == null || ps.length <= 1){
            _prereq2TextView.setVisibility(View.GONE);
        }
        else {
            _prereq2TextView.setText(ps[1]);
            _prereq2TextView.setVisibility(View.VISIBLE);
        }

        String[] ls = engram.getUnlocks();
        if(ls == null || ls.length == 0){
            _unlockTitle.setVisibility(View.GONE);
        }
        else {
            _unlockTitle.setVisibility(View.VISIBLE);
        }

        if(ls == null || ls.length <= 0){
            _unlock1TextView.setVisibility(View.GONE);
        }
        else {
            _unlock1TextView.setText(ls[0]);
            _unlock1TextView.setVisibility(View.VISIBLE);
        }

        if(ls == null || ls.length <= 1){
            _unlock2TextView.setVisibility(View.GONE);
        }
        else {
            _unlock2TextView.setText(ls[1]);
            _unlock2TextView.setVisibility(View.VISIBLE);
        }

        // The title and text for the crafting station are shown or hidden together. This keeps an
        // empty heading from appearing.
        if(misc.isEmptyOrNull(engram.getPrep())){
            _craftInTextView.setVisibility(View.GONE);
            _craftInTitle.setVisibility(View.GONE);
        }
        else {
            _craftInTextView.setVisibility(View.VISIBLE);
            _craftInTitle.setVisibility(View.VISIBLE);
            _craftInTextView.setText(engram.getPrep());
        }
    }

    public void setImageIcon(Bitmap bitmap){
        _imageview.setImageBitmap(bitmap);
    }

    public void setImageIcon(Drawable drawable){
        _imageview.setImageDrawable(drawable);
    }

    public void setPrereq1Selected(boolean b){
        // true picks the selected colour at index 0, and false picks the unselected colour at
        // index 1.
        _prereq1TextView.setTextColor(_prereq_colors[b ? 0 : 1]);
    }

    public void setPrereq2Selected(boolean b){
        _prereq2TextView.setTextColor(_prereq_colors[b ? 0 : 1]);
    }

    public void setUnlock1Selected(boolean b){
        _unlock1TextView.setTextColor(_prereq_colors[b ? 0 : 1]);
    }

    public void setUnlock2Selected(boolean b){
        _unlock2TextView.setTextColor(_prereq_colors[b ? 0 : 1]);
    }

    public void setPrepSelected(boolean b){
        _craftInTextView.setTextColor(_prereq_colors[b ? 0 : 1]);
    }

    /**
     * Receives the name of an engram that the user tapped on the card.
     */
    public static interface Listener{
        void focusOn(String name);
    }
}
