package de.seltatec.android.view;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import de.seltatec.android.SeltatecAndroidApplication;

import io.realm.Realm;

/**
 * Base of the app's detail screens: holds the application and a Realm instance of the UI thread
 * for the activity's lifetime.
 */
public class BasicActivity extends AppCompatActivity {

    protected SeltatecAndroidApplication application;
    protected Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so fragments restored there already find them.
        application = (SeltatecAndroidApplication) getApplication();
        realm = Realm.getDefaultInstance();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }
}
