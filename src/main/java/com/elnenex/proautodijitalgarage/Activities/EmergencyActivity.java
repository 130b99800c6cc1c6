/*
 * Shows the emergency screen with edge-to-edge drawing enabled. It sets up no listeners or data,
 * so everything it shows comes from activity_emergency.
 */
package com.elnenex.proautodijitalgarage.Activities;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.elnenex.proautodijitalgarage.R;

public class EmergencyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_emergency);
    }
}
