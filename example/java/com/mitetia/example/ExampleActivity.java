/*
 * Builds a single vertical screen in code, with an editable field, a button and a forty-row list,
 * and reports each start, resume and pause to the SDK facade so replay can follow this screen. A
 * click on the button adds to the SDK's significant-event count kept under the key "pay".
 */
package com.mitetia.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mitetia.sdk.ForeSee;

/**
 * One screen with a text field, a button and a list; forwards its lifecycle to the SDK.
 */
public class ExampleActivity extends Activity {

    /**
     * Public, and assigned only in onCreate, so all three are null until onCreate has run.
     */
    public EditText textField;
    public Button button;
    public ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        textField = new EditText(this);
        textField.setHint("Card number");
        button = new Button(this);
        button.setText("Pay");
        // Each click passes the same key, so repeated clicks all count toward the one "pay" entry.
        button.setOnClickListener(v -> ForeSee.incrementSignificantEventCountWithKey("pay"));
        list = new ListView(this);
        // Rows read "Item 0" to "Item 39".
        String[] items = new String[40];
        for (int i = 0; i < items.length; i++) {
            items[i] = "Item " + i;
        }
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
        layout.addView(textField);
        layout.addView(button);
        layout.addView(list);
        setContentView(layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each hook calls super first and then hands the activity to the SDK.
        ForeSee.activityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ForeSee.activityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ForeSee.activityPaused(this);
    }
}
