/*
 * Search view that shows a group adapter's results in its own text field's dropdown instead of
 * cursor suggestions. Both constructors call initialize, which looks up the inner auto-complete
 * field and clears its adapter and click listener. The setters and showDropDown then forward to
 * that field, and do nothing if it was not found.
 */
package ru.pelnetia.vknotification.views;

import android.content.Context;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AdapterView;

import ru.pelnetia.vknotification.R;
import ru.pelnetia.vknotification.adapters.GroupAdapter;

public class GroupSearchView  extends SearchView {

    private SearchAutoComplete mSearchAutoComplete;

    public GroupSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public GroupSearchView(Context context) {
        super(context);
        initialize();
    }

    public void initialize() {

        // Fetches the internal query field by the support library's id; it stays null if the
        // layout lacks it.
        mSearchAutoComplete = (SearchAutoComplete) findViewById(R.id.search_src_text);

        // Starts with no adapter or listener, so the dropdown stays empty until setAdapter is
        // called.
        setAdapter(null);
        setOnItemClickListener(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setSuggestionsAdapter(CursorAdapter adapter) {
        // Cursor suggestions are ignored; the group adapter is set via setAdapter instead.
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        if (mSearchAutoComplete != null) {
            mSearchAutoComplete.setOnItemClickListener(listener);
        }
    }

    public void setAdapter(GroupAdapter adapter) {
        if (mSearchAutoComplete != null) {
            mSearchAutoComplete.setAdapter(adapter);
        }
    }

    public void showDropDown() {
        if (mSearchAutoComplete != null) {
            mSearchAutoComplete.showDropDown();
        }
    }

    public void setCompletionHint(CharSequence hint) {
        if (mSearchAutoComplete != null) {
            mSearchAutoComplete.setCompletionHint(hint);
        }
    }
}
