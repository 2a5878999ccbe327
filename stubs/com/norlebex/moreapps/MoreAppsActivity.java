// Stand-in for the maker's app catalogue (com.norlebex.moreapps), which can't be had here: a screen
// that lists the catalogue's entries by number in the order given. Nothing is fetched.
package com.norlebex.moreapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MoreAppsActivity extends Activity {
    public static void start(Activity activity, boolean flag, int[] ordering) {
        activity.startActivity(new Intent(activity, MoreAppsActivity.class).putExtra("flag", flag).putExtra("ordering", ordering));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int entry : getIntent().getIntArrayExtra("ordering")) {
            TextView item = new TextView(this);
            item.setText("App " + entry);
            item.setPadding(32, 32, 32, 32);
            list.addView(item);
        }
        setContentView(list);
    }
}
