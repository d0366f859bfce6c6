/*
 * Builds an alert dialog from texts stored in the fragment's arguments. newInstance creates the
 * argument bundle, the setters write into it before the dialog is shown, and onCreateDialog reads
 * it back. A button is added only when its text was set. Clicks on either button reach the
 * listener field with the button's DialogInterface constant.
 */
package de.seltatec.android.view.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Title, message and up to two buttons; a null button text leaves that button out. The chosen
 * button (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE) goes to the listener. The texts are
 * kept in the arguments, so a recreated dialog shows them again.
 */
public class AlertDialogFragment extends DefaultDialogFragment {

    public static AlertDialogFragment newInstance(int appComponentId) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt("appComponentId", appComponentId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The setters must follow newInstance: they write into the bundle it created.
     */
    public void setTitle(String title) {
        getArguments().putString("title", title);
    }

    public void setMessage(String message) {
        getArguments().putString("message", message);
    }

    public void setNegativeText(String negativeText) {
        getArguments().putString("negativeText", negativeText);
    }

    public void setPositiveText(String positiveText) {
        getArguments().putString("positiveText", positiveText);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // One handler serves both buttons; its which argument tells them apart.
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clicks with no listener set are dropped.
                if (listener != null) {
                    listener.onDialogResult(which);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"));
        // The title and message are passed even when null; only the two buttons are optional.
        if (getArguments().getString("negativeText") != null) {
            builder.setNegativeButton(getArguments().getString("negativeText"), onClick);
        }
        if (getArguments().getString("positiveText") != null) {
            builder.setPositiveButton(getArguments().getString("positiveText"), onClick);
        }
        return builder.create();
    }
}
