/*
 * Hosts the pick and assign pages in a tabbed ViewPager, along with a loading overlay and a drawer
 * locked closed. BudgetPage and PlanPage are built once in onCreate and the pager adapter adds and
 * removes those same instances. The engram receiver shows the overlay with progress messages while
 * App loads engram lists, and hides it once loading completes. The refresh action clears the
 * database on a background task and then reloads. Pausing saves the character on a background
 * task.
 */
package com.qualabex.arkengramcalc.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualabex.arkengramcalc.App;
import com.qualabex.arkengramcalc.AsyncTaskEx;
import com.qualabex.arkengramcalc.EngramReceiver;
import com.qualabex.arkengramcalc.R;
import com.qualabex.arkengramcalc.wiki.Engram;

import java.util.Hashtable;
import java.util.List;

public class CalculatorActivity extends AppCompatActivity {
    private final static String TAG = "CalculatorActivity";

    private DrawerLayout _drawerLayout;
    private RelativeLayout _overlay;
    private TextView _progressTextView;
    private ViewPager _viewPager;
    private BudgetPage _engramPickerView;
    private PlanPage _assignPickerView;
    private TabLayout _tabLayout;

    /**
     * Two fixed pages, where position 0 is the budget page and any later position is the plan
     * page.
     */
    private final PagerAdapter _viewPager_Adapter = new PagerAdapter() {
        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "Pick" : "Assign";
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        // Adds the prebuilt view and returns it as the page key, which matches the identity check
        // in isViewFromObject.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.v(TAG, "instantiateItem");
            RelativeLayout view = null;
            if (position == 0) {
                container.addView(_engramPickerView);
                view = _engramPickerView;
            } else if (position > 0) {
                container.addView(_assignPickerView);
                view = _assignPickerView;
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
    };

    /**
     * Drives the loading overlay for engram loads started by this activity.
     */
    private final EngramReceiver _engram_receiver = new EngramReceiver() {
        @Override
        public void onProgress(String message, Object... progress) {
            _overlay.setVisibility(View.VISIBLE);
            _progressTextView.setText(message);
        }

        @Override
        public void onComplete(List<Engram> engrams, Hashtable<String, Engram> engramLookup, Hashtable<String, Integer> _engramPositionLookup) {
            if (engrams == null || engrams.size() == 0) {
                // nothing loaded: keep the overlay up a while before hiding it
                Handler h = new Handler();
                // The delay is 1000 * 10 ms, so the overlay stays up for ten seconds. The Handler
                // posts to the looper of the thread that created it.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _overlay.setVisibility(View.GONE);
                    }
                }, 1000 * 10);

            } else {
                _overlay.setVisibility(View.GONE);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculator);
        setSupportActionBar(findViewById(R.id.toolbar));

        _progressTextView = findViewById(R.id.progress);
        _overlay = findViewById(R.id.overlay);
        _drawerLayout = findViewById(R.id.drawer_layout);
        // The drawer is locked closed, so swiping cannot open it.
        _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        _engramPickerView = new BudgetPage(this);
        _assignPickerView = new PlanPage(this);
        _viewPager = findViewById(R.id.viewPager);
        _viewPager.setAdapter(_viewPager_Adapter);
        _viewPager.setCurrentItem(0);
        _tabLayout = findViewById(R.id.tablayout);
        _tabLayout.setupWithViewPager(_viewPager);

        // Starting the load here lets the receiver show the overlay with progress text.
        App.get().getEngramLists(_engram_receiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_calculator, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_wiki:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://ark.gamepedia.com/"));
                startActivity(intent);
                break;
            case R.id.action_refresh_data:
                // The overlay goes up before the background clear starts, so the user sees
                // progress at once.
                _overlay.setVisibility(View.VISIBLE);
                _progressTextView.setText("Clearing Database");
                new AsyncTaskEx<Object, Object, Object>(){
                    @Override
                    protected Object doInBackground(Object... params) {
                        App.get().clearDatabase();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        // After the clear finishes, the budget page reloads its data and this
                        // activity's receiver tracks the reload to hide the overlay.
                        _engramPickerView.refresh();
                        App.get().getEngramLists(_engram_receiver);
                    }
                }.executeEx();
                break;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The character is saved on a background task each time the activity pauses.
        new AsyncTaskEx<Object, Object, Object>(){
            @Override
            protected Object doInBackground(Object... params) {
                App.get().saveCharacter();
                return null;
            }
        }.executeEx();
        super.onPause();
    }
}
