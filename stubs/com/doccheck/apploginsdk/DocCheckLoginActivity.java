// Stand-in for the DocCheck App Login SDK's DocCheckLoginActivity (a sign-in service that cannot be had here):
// the sign-in cannot take place, so it finishes at once with RESULT_CANCELED and LOGIN_RESULT false.
package com.doccheck.apploginsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DocCheckLoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra("LOGIN_RESULT", false));
        finish();
    }
}
