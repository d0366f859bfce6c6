package de.seltatec.android.view.common;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.seltatec.android.SeltatecAndroidApplication;

import eu.toa.toaeurope.R;

import io.realm.Realm;

/**
 * Base of the app's dialogs: holds the application and a Realm instance, and builds the dialog
 * view as a title bar (title, close button, optional action button) above the content layout.
 */
public class DefaultDialogFragment extends DialogFragment {

    /**
     * result is a DialogInterface button constant, e.g. BUTTON_POSITIVE for the action button.
     */
    public interface DialogListener {
        void onDialogResult(int result);
    }

    protected SeltatecAndroidApplication app;
    protected Realm realm;
    protected DialogListener listener;
    private Button actionButton;

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        app = (SeltatecAndroidApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        realm = Realm.getDefaultInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    /**
     * Inflates layoutResId into the content area below the title bar and returns the whole view.
     * The action button stays hidden until setActionButtonTitle names it.
     */
    protected View inflateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutResId, String title) {
        View root = inflater.inflate(R.layout.dialog_default, container, false);
        ((TextView) root.findViewById(R.id.textview_dialog_title)).setText(title);
        root.findViewById(R.id.button_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        actionButton = (Button) root.findViewById(R.id.button_dialog_action);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDialogResult(DialogInterface.BUTTON_POSITIVE);
                }
                dismiss();
            }
        });
        inflater.inflate(layoutResId, (ViewGroup) root.findViewById(R.id.layout_dialog_content), true);
        return root;
    }

    protected void setActionButtonTitle(String title) {
        actionButton.setText(title);
        actionButton.setVisibility(View.VISIBLE);
    }

    protected void setToolbarVisibility(View root, int visibility) {
        root.findViewById(R.id.layout_dialog_toolbar).setVisibility(visibility);
    }
}
