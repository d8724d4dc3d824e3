package com.solvilin.fastapplocker.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.applock.applockmaster.appsecurity.R;
import com.solvilin.fastapplocker.prefs.AppPreferences;
import com.solvilin.fastapplocker.prefs.SystemUtils;

/**
 * Sets the recovery email that receives the reset code, and shows the recovery code that the
 * "super forgot password" dialog asks for.
 */
public class RetrievePasswordActivity extends AppCompatActivity {
    private AppPreferences prefs;
    private EditText emailInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_password);
        prefs = new AppPreferences(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The stored email comes first; without one the device's Google account is offered.
        String email = prefs.getString(R.string.pref_key_authetication_email);
        if (email == null) {
            email = SystemUtils.getAccountName(this);
        }
        emailInput = (EditText) findViewById(R.id.edt_recovery_email);
        emailInput.setText(email);

        ((TextView) findViewById(R.id.txt_recovery_code)).setText(prefs.getString(R.string.pref_key_recovery_code));

        findViewById(R.id.btn_save_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEmail();
            }
        });
    }

    /**
     * An empty email is accepted and stored, as isValidEmail allows it.
     */
    private void saveEmail() {
        String email = emailInput.getText().toString().trim();
        if (!SystemUtils.isValidEmail(email)) {
            emailInput.setError(getString(R.string.retrieve_password_invalid_email));
            return;
        }
        prefs.putValue(R.string.pref_key_authetication_email, email).apply();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
