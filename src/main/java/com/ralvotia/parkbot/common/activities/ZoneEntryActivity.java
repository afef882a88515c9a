package com.ralvotia.parkbot.common.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ralvotia.parkbot.common.R;

/**
 * This activity is shown when the parent requested the zone entry screen.
 *
 */
public class ZoneEntryActivity extends SherlockActivity {
    /**
     * Request code that MainActivity.onActivityResult checks before reading ZONE_NUMBER.
     */
    public static final int GET_PARKING_ZONE = 101;
    public static final String ZONE_NUMBER = "ZONE_NUMBER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_entry);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        showKeyboard();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /** Called when the user clicks the Ok button */
    public void onOkClick(View view) {
        EditText zoneNumber = (EditText) findViewById(R.id.zone_number);
        int minLength = getResources().getInteger(R.integer.zone_min_length);
        // Only the digit count is checked here. The minimum comes from resources, so layouts and
        // variants can set it differently.
        if (zoneNumber.getText().length() < minLength) {
            // Not enough zone digits for it to be a valid zone; don't accept it.
            Toast.makeText(this, R.string.zone_too_short, Toast.LENGTH_SHORT).show();
        }
        else {
            Intent intent = new Intent();
            intent.putExtra(ZoneEntryActivity.ZONE_NUMBER, Integer.parseInt(zoneNumber.getText().toString()));
            setResult(Activity.RESULT_OK, intent);
            finish();
            // Still runs after finish, which only schedules the activity to close.
            hideKeyboard();
        }
    }

    /** Called when the user clicks the Cancel button */
    public void onCancelClick(View view) {
        // MainActivity ignores any result other than RESULT_OK, so cancelling starts no session.
        setResult(Activity.RESULT_CANCELED);
        finish();
        hideKeyboard();
    }

    private void showKeyboard() {
        // Show the soft keyboard immediately
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // toggleSoftInput flips the keyboard's visibility rather than forcing it on, and
            // hideKeyboard depends on this call having shown it.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    private void hideKeyboard() {
        // Toggling again hides the keyboard shown in onCreate
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }
}
