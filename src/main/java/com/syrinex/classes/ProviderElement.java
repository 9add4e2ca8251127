/*
 * Base Activity for provider screens that holds a provider's icon, name, id and switch state, plus
 * screen logic shared by its subclasses. The selected entries are a list of integers persisted
 * through Serialize; checkbox handlers and removeAllItems load it, edit it and save it back.
 * Collapsible filter and fare sections open and close by the parity of click counters. The
 * back-to-map menu item may return RESULT_OK to the starting screen, while the hardware back key
 * does nothing.
 */
package com.syrinex.classes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.syrinex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public abstract class ProviderElement extends Activity {

    /**
     * Map keys used by createItem.
     */
    protected final String ITEM_TITLE = "title";
    protected final String ITEM_CAPTION = "caption";
    protected int icon;
    protected int icon_options;
    protected boolean isFirstShowTariffe;
    protected CheckBox mCheckBox1;
    protected CheckBox mCheckBox2;
    protected CheckBox mCheckBox3;
    protected CheckBox mCheckBox4;
    protected CheckBox mCheckBox5;
    protected CheckBox mCheckBox6;
    protected CheckBox mCheckBox7;
    protected CheckBox mCheckBox8;
    protected CheckBox mCheckBox9;
    protected CheckBox mCheckBox10;
    protected CheckBox mCheckBox11;
    protected CheckBox mCheckBox12;
    protected CheckBox mCheckBox13;
    protected LinearLayout lFiltrClick;
    protected LinearLayout lTariffeClick;
    protected LinearLayout lFiltrShow;
    protected LinearLayout lTariffeShow;
    protected Button mLoginButton;
    protected ProgressBar mProgress;
    protected LinearLayout mLayoutMain;
    protected Button mArrowFiltri;
    protected Button mArrowTariffe;
    protected ImageButton mArrowDownFiltri, mArrowDownTariffe, mArrowUpFiltri, mArrowUpTariffe;
    protected ScrollView mScrollView;
    protected List<Integer> list;
    protected List<List> section;
    /**
     * Click counters for the two sections; setLayout shows a section on odd counts and hides it on
     * even ones.
     */
    protected int countFiltri = 0, countTariffe = 0;
    protected boolean fromMain;
    /**
     * Compared with list in onMenuItemSelected; it starts empty here.
     */
    protected List<Integer> mListCompare = new ArrayList<>();
    protected boolean isSwitcherSelected = true;
    protected RelativeLayout mAppStore, mWebsite, mPhone, mLinkInfo;


    private boolean switcher;
    private String name;
    protected int id;

    /**
     * Android creates activities through this no-argument constructor. In that case section stays
     * null, and icon_options and isFirstShowTariffe keep their defaults unless a subclass sets
     * them.
     */
    public ProviderElement() {
    }

    /**
     * Fills the provider record; section starts as an empty list.
     */
    public ProviderElement(int icon, String name, int id) {
        this.icon = icon;
        this.name = name;
        icon_options = R.drawable.options;
        switcher = false;
        this.id = id;
        section = new LinkedList<>();
        isFirstShowTariffe = true;
    }


    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getId() {
        return this.id;
    }

    public int getIcon() {
        return icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSwitcher() {
        return switcher;
    }

    public void setSwitcher(boolean switcher) {
        this.switcher = switcher;
    }

    public String getName() {
        return name;
    }

    /**
     * Reloads the stored list into the field on each call. Checking appends prov without looking
     * for an existing copy, and unchecking removes every copy. value == prov unboxes the Integer,
     * so the values compare numerically.
     */
    protected void checkBoxUpdate(CheckBox cB, int prov, Context c) {
        list = Serialize.loadArray(c);
        if (cB.isChecked()) {
            list.add(prov);
            Serialize.saveArray(c, list);
        } else {
            ListIterator<Integer> iter = list.listIterator();
            while (iter.hasNext()) {
                Integer value = iter.next();
                if (value == prov) {
                    iter.remove();
                }
            }
            Serialize.saveArray(c, list);
        }
    }

    /**
     * Removes stored values whose remainder mod 100 is 5, except a value equal to the argument.
     * With 305, [105, 305, 301] becomes [305, 301].
     */
    private void deleteOtherProvidersArea(int providerIntDiv100, Context c) {
        List<Integer> list = Serialize.loadArray(c);
        ListIterator<Integer> iter = list.listIterator();
        while (iter.hasNext()) {
            Integer value = iter.next();
            if (value != providerIntDiv100) {
                if (value % 100 == 5) {
                    iter.remove();
                }
            }
        }
        Serialize.saveArray(c, list);


    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_backToMap:
                // With fromMain unset (opened from the options), the screen answers RESULT_OK so
                // the options go on to the map.
                if (fromMain && (list == null || mListCompare == null)) {
                    finish();
                } else if (fromMain && !compareLists(list, mListCompare)) {
                    backToMap();
                } else if (fromMain && compareLists(list, mListCompare)) {
                    finish();
                } else {
                    backToMap();
                }
                break;
            case android.R.id.home:
                // onBackPressed is empty here, so the home button does nothing unless a subclass
                // overrides it.
                this.onBackPressed();
                break;
            default:
                break;
        }
        // Always false, whatever item was handled.
        return false;
    }

    protected boolean compareLists(List<Integer> prevList, List<Integer> modelList) {
        // Only size and membership are checked: [1, 1, 2] and [1, 2, 2] compare equal, because
        // both have three items and the first contains every value of the second. Null arguments
        // throw, which is why the caller checks for null first.
        return prevList.size() == modelList.size() && prevList.containsAll(modelList);
    }

    protected void backToMap() {
        Intent returnIntent = new Intent();
        // The intent is empty; only the result code carries meaning.
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes on a RESULT_OK from a child screen started with request code 231, so both screens
        // close back to the map.
        if (requestCode == 231 && resultCode == RESULT_OK) {
            backToMap();
        }
    }

    /**
     * Empty hook for subclasses, run by setDefaultVisibleFilters after the filter section opens.
     */
    protected void setCheckBoxes() {
    }

    protected void setDefaultVisibleFilters() {
        // The first call raises the counter to 1, so the filter section starts open, and setLayout
        // skips scrolling for that opening.
        ++countFiltri;
        setLayout(countFiltri, lFiltrShow, mArrowDownFiltri, mArrowUpFiltri);
        setCheckBoxes();
    }

    protected void setLayout(int count, final LinearLayout lLayout, ImageButton mArrowDown, ImageButton mArrowUp) {
        if (count % 2 == 0) {
            lLayout.setVisibility(View.GONE);
            mArrowDown.setVisibility(View.VISIBLE);
            mArrowUp.setVisibility(View.GONE);
        } else if (count % 2 == 1) {
            lLayout.setVisibility(View.VISIBLE);
            mArrowDown.setVisibility(View.GONE);
            mArrowUp.setVisibility(View.VISIBLE);
            if (lLayout.equals(lTariffeShow)) {
                // Posted so the scroll runs after layout, when the header's getTop reflects the
                // newly shown section.
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.scrollTo(0, lTariffeClick.getTop());
                    }
                });
            } else if (lLayout.equals(lFiltrShow)) {
                // A countFiltri of 1 is the default opening from setDefaultVisibleFilters, which
                // does not scroll the view.
                if (countFiltri != 1)
                    mScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            mScrollView.scrollTo(0, lFiltrClick.getTop());
                        }
                    });
            }
        }
    }

    protected void removeAllItems() {
        list = Serialize.loadArray(this);
        ListIterator<Integer> iter = list.listIterator();
        while (iter.hasNext()) {
            Integer value = iter.next();
            // Integer division drops the last two digits: 305 / 100 * 100 = 300, so with id 300
            // every value from 300 to 399 is removed.
            if (value / 100 * 100 == id) {
                iter.remove();
            }
        }
        Serialize.saveArray(this, list);
    }

    /**
     * Returns a two-entry map with the title under ITEM_TITLE and the caption under ITEM_CAPTION.
     */
    protected Map<String, ?> createItem(String title, String caption) {
        Map<String, String> item = new HashMap<String, String>();
        item.put(ITEM_TITLE, title);
        item.put(ITEM_CAPTION, caption);
        return item;
    }
}
