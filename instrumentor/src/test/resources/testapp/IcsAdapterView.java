package com.actionbarsherlock.internal.widget;

// the library's adapter view, reduced to the listener interface that apps implement
public abstract class IcsAdapterView {
    public interface OnItemSelectedListener {
        void onItemSelected(IcsAdapterView parent, android.view.View view, int position, long id);
    }
}
