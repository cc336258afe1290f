/* Stand-in for the account SDK's sign-in service (not served by any registry): base of its pages: a plain column with a title and a detail line. */
package com.lenovo.lsf.lenovoid.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BaseActivity extends Activity {
    protected LinearLayout column;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(getTitle());
        column.addView(title);
        String detail = getDetailText();
        if (detail != null) {
            TextView text = new TextView(this);
            text.setText(detail);
            column.addView(text);
        }
        setContentView(column);
    }

    /** The detail line under the title; by default the account the page was opened for. */
    public String getDetailText() {
        return getIntent().getStringExtra("current_account");
    }
}
