/*
 * Activity whose onCreate sets a plain View as content with a click listener attached. Each of the
 * first three clicks starts a new thread running Net against one URL. onResume sets the count back
 * to zero, which allows three more requests.
 */
package com.example.testapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import com.actionbarsherlock.internal.widget.IcsAdapterView;

// declares onCreate and onResume only; the other lifecycle methods are inherited
public class MainActivity extends Activity {
    int clicks;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        View button = new View(this);
        button.setOnClickListener(new Click());
        setContentView(button);
    }

    @Override
    protected void onResume() {
        super.onResume();
        clicks = 0;
    }

    class Click implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Pre-increment: clicks 1, 2 and 3 start a request, and the fourth and later return
            // early until onResume resets clicks to 0.
            if (++clicks > 3) {
                return;
            }
            new Thread(new Net("http://example.com/")).start();
        }
    }

    class Pick implements IcsAdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(IcsAdapterView parent, View view, int position, long id) {
            clicks = position;
        }
    }
}

// not in the manifest, though its name ends with the manifest's "MainActivity"
class AllMainActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
    }
}
