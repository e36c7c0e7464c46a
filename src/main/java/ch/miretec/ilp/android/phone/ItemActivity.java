package ch.miretec.ilp.android.phone;

import android.app.Activity;
import android.os.Bundle;

import ch.miretec.ilp.settings.AppState;

/**
 * Opens the item that an activity result named (BaseActivity passes it under "item"): the item is
 * an application URL, handed to the navigator, and this activity closes again.
 */
public class ItemActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String item = getIntent().getStringExtra("item");
        if (item != null && AppState.getInstance().getEnvironment() != null) {
            AppState.getInstance().getEnvironment().openApplicationUrl(item, false);
        }
        finish();
    }
}
