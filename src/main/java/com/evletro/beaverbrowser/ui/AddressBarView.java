/*
 * Address bar text field that offers autocomplete suggestions, shows a clear icon on the right and
 * navigates when text is submitted. init sets the typeface and puts the clear icon in the right
 * compound drawable slot. It also binds a SuggestionAdapter that maps suggestion cursor columns to
 * row views, uses SuggestionFilter as its query provider, and registers the view as its own
 * editor-action, item-click and touch listener. Submitted text is checked as a passcode while
 * stashes are locked, sent as a search when it has a space or no dot, and otherwise loaded as an
 * address. A picked suggestion loads either a search or the address held in its description.
 * Everything relies on static state: MainActivity.instance, MainActivity.stashesUnlocked and
 * MainApplication.searchDatabase.
 */
package com.evletro.beaverbrowser.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evletro.beaverbrowser.MainActivity;
import com.evletro.beaverbrowser.MainApplication;
import com.evletro.beaverbrowser.R;
import com.evletro.beaverbrowser.SuggestionAdapter;
import com.evletro.beaverbrowser.SuggestionFilter;
import com.evletro.beaverbrowser.support.AesCrypto;
import com.evletro.beaverbrowser.support.SearchEngines;

public class AddressBarView extends AppCompatAutoCompleteTextView
        implements View.OnTouchListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

    private final String tag = "AddressBarView";
    private Drawable clearIcon;
    private SuggestionAdapter suggestionsAdapter;

    public AddressBarView(Context context) {
        super(context);
    	init(context);
    }

    public AddressBarView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public AddressBarView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        init(context);
    }

    private void init(Context context) {
        this.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        
        // Compound drawable indices: 0 left, 1 top, 2 right, 3 bottom
        clearIcon = getCompoundDrawables()[2];
        // When the layout sets no right-hand drawable, a platform icon is used as the clear icon.
        if (clearIcon == null) {
            clearIcon = ContextCompat.getDrawable(context, android.R.drawable.presence_offline);
        }
        // setCompoundDrawables draws each drawable with the bounds it already has, so they must be
        // set here, sized to the icon's intrinsic width and height.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1],
                clearIcon,
                getCompoundDrawables()[3]);

        // These are the cursor column names read for each suggestion row, listed in the same order
        // as the view ids in to.
        String[] from = new String[]{"suggest_text_1",
                "suggest_text_2",
                "suggest_icon_1"};

        int[] to = new int[]{
                 R.id.suggestionTitle, R.id.suggestionDescr, R.id.suggestionIcon};
        suggestionsAdapter = new SuggestionAdapter(context, from, to);
        setAdapter(suggestionsAdapter);
        suggestionsAdapter.setFilterQueryProvider(new SuggestionFilter(suggestionsAdapter));
        super.setOnEditorActionListener(this);
        super.setOnItemClickListener(this);
        super.setOnTouchListener(this);
    }
    
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean touched = false;
        if (getCompoundDrawables()[2] != null) {
            // A touch counts as hitting the clear icon when x lies within the icon's width,
            // measured in from the right padding. For example, with width 600, right padding 16
            // and a 48-wide icon, the test is x > 536.
            boolean tappedX = motionEvent.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth();
            if (tappedX) {
                touched = true;
                // Every event in the icon area is consumed, but the text is cleared only on
                // ACTION_UP.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                }
            }
        }
        return touched;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any of these IME actions, or a hardware Enter key press, counts as a submit. Other
        // actions do nothing but still return true.
        if (actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_NULL ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_SEND ||
                actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {

            // Submitting an empty field only hides the bar.
            if (v.getText() == null || v.getText().length() == 0) {
                MainActivity.instance.hideAddressBar();
            } else {
                String inputQuery = v.getText().toString();
                Boolean recordInHistory = true;

                // While locked, the entered text may be the passcode

                if (inputQuery.length() > 3 && !MainActivity.stashesUnlocked) {
                    // Input of four or more characters is encrypted with a fixed key and compared
                    // with the stored passcode. Any encryption exception is swallowed and leaves
                    // this null, so the text is then handled as ordinary input.
                    String enteredPasscode = null;
                    try {
                        enteredPasscode = AesCrypto.encrypt("GCgZqpIIFy", inputQuery);
                    } catch (Exception e) {
                    }
                    // A match hides the bar, calls checkSessionRestore and loads nothing. A null
                    // searchDatabase means there can be no match.
                    if (enteredPasscode != null && MainApplication.searchDatabase != null
                            && enteredPasscode.equals(MainApplication.searchDatabase.getStoredPass())) {
                        MainActivity.instance.hideAddressBar();
                        MainActivity.instance.checkSessionRestore();
                        return true;
                    }
                }

                // A phrase with a space, or a single word with no dot, becomes a search URL with
                // the text encoded. Searches are never recorded in history, and they are kept as
                // clock-icon suggestions only while stashes are unlocked.
                if (inputQuery.contains(" ") || !inputQuery.contains(".")) {
                    recordInHistory = false;
                    if (MainActivity.stashesUnlocked) {
                        MainApplication.searchDatabase.addNavSuggestion(inputQuery, null, R.drawable.ic_action_clock);
                    }
                    inputQuery = SearchEngines.getSearchProviderAddress() + Uri.encode(inputQuery);
                }

                // While stashes are locked, no navigation is recorded in history.
                if (!MainActivity.stashesUnlocked) {
                    recordInHistory = false;
                }
                MainActivity.instance.hideAddressBar();
                MainActivity.loadUrlInCurrentTab(inputQuery, recordInHistory);
            }

        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Adapter items are cursor rows positioned at the tapped suggestion, and a null row does
        // nothing.
        Cursor curSuggest = (Cursor) parent.getAdapter().getItem(position);
        if (curSuggest != null) {
            String title = curSuggest.getString(curSuggest.getColumnIndexOrThrow("suggest_text_1"));
            String descr = curSuggest.getString(curSuggest.getColumnIndexOrThrow("suggest_text_2"));

            String contentToLoad = null;

            // A row with no description is run as a search for its title. A row whose description
            // equals the "search the web" label is also a search, saved as a recent suggestion
            // when unlocked. Any other description is loaded as the address itself.
            if (descr == null) {
                contentToLoad = SearchEngines.getSearchProviderAddress() + Uri.encode(title);
            } else if (descr.equals(MainActivity.instance.getString(R.string.searchtheweb))) {
                if (MainActivity.stashesUnlocked) {
                    MainApplication.searchDatabase.addNavSuggestion(title, null, R.drawable.ic_action_clock);
                }
                contentToLoad = SearchEngines.getSearchProviderAddress() + Uri.encode(title);
            } else {
                contentToLoad = descr;
            }

            MainActivity.instance.hideAddressBar();
            // Navigations from suggestions always pass false, so they are never recorded in
            // history.
            MainActivity.loadUrlInCurrentTab(contentToLoad, false);
        }

    }
}
