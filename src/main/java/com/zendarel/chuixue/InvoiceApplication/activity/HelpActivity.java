/*
 * Inflates the help layout and wires its back button to finish the activity, so a tap leaves this
 * screen.
 */
package com.zendarel.chuixue.InvoiceApplication.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.zendarel.chuixue.InvoiceApplication.R;

/**
 * Shows the help layout with a single back button.
 */
public class HelpActivity extends AppCompatActivity {

    private Button backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // The layout must be set first, since findViewById searches it; an id absent from it gives
        // null and the next line throws.
        backButton = (Button) findViewById(R.id.id_help_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets no result before closing.
                finish();
            }
        });
    }
}
