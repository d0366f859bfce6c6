package de.seltatec.android.view;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.AppComponent;

import io.realm.Realm;

import java.util.Observable;
import java.util.Observer;

/**
 * Base of the main screen's tabs. The argument "appComponentId" names the app component the tab
 * shows; the fragment observes that component while it exists.
 */
public abstract class AppComponentFragment extends Fragment implements Observer {

    protected AppComponent appComponent;
    protected int appComponentId;
    protected SeltatecAndroidApplication application;
    protected Realm realm;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        application = (SeltatecAndroidApplication) context.getApplicationContext();
        // A fragment created without the argument (BasketInternalFragment) gets component 0.
        appComponentId = getArguments() != null ? getArguments().getInt("appComponentId") : 0;
        for (AppComponent component : application.appComponents) {
            if (component.getId() == appComponentId) {
                appComponent = component;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        realm = Realm.getDefaultInstance();
        if (appComponent != null) {
            appComponent.addObserver(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (appComponent != null) {
            appComponent.deleteObserver(this);
        }
        realm.close();
    }

    /**
     * Tabs that react to changes of their component (the shop) override this; the others keep
     * showing what they loaded.
     */
    @Override
    public void update(Observable observable, Object data) {
    }
}
