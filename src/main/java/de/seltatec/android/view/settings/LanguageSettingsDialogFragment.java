/*
 * Shows the languages passed in as JSON text as a single-choice list, checks the current one, and
 * keeps the code of the picked row in selectedLanguage. newInstance stores the component id, the
 * JSON text and the current identifier as arguments. onCreate parses the JSON text and identifier
 * from the saved state if there is one, otherwise from the arguments. onCreateView turns each
 * entry's "Language" code into a localized name for the list. onSaveInstanceState writes the same
 * two strings back, so a recreated dialog rebuilds the same list. Where the device_size resource
 * is not "XLARGE", the dialog runs full screen without a title.
 */
package de.seltatec.android.view.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.seltatec.android.view.common.DefaultDialogFragment;

import eu.toa.toaeurope.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LanguageSettingsDialogFragment extends DefaultDialogFragment {

    /**
     * Language code of the chosen row. It stays "" until the current identifier matches an entry
     * in onCreateView or the user taps a row.
     */
    public String selectedLanguage = "";
    private JSONArray languages;
    private String currentLanguageIdentifier;



    /**
     * The "languages" and "currentLanguageIdentifier" keys must match the ones read in onCreate
     * and written in onSaveInstanceState.
     */
    public static LanguageSettingsDialogFragment newInstance(int appComponentId, String languages, String currentLanguageIdentifier) {
        LanguageSettingsDialogFragment fragment = new LanguageSettingsDialogFragment();

        Bundle args = new Bundle();
        args.putInt("appComponentId", appComponentId);
        args.putString("languages", languages);
        args.putString("currentLanguageIdentifier", currentLanguageIdentifier);
        fragment.setArguments(args);

        return fragment;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Saved state is preferred over the arguments, so after recreation the values written
            // by onSaveInstanceState are used.
            Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();

            if (savedInstanceState != null) {
                this.languages = new JSONArray(savedInstanceState.getString("languages"));
            } else {
                this.languages = new JSONArray(getArguments().getString("languages"));
            }

            this.currentLanguageIdentifier = bundle.getString("currentLanguageIdentifier");

        } catch (Exception e) {

        }

        // Any size string other than "XLARGE" gets a full-screen theme; onCreateDialog adds the
        // matching window flags.
        if (!getResources().getString(R.string.device_size).equals("XLARGE")) {
            setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (!getResources().getString(R.string.device_size).equals("XLARGE")) {
            // Android requires requestFeature before the window's content is set, which is why
            // this runs here, before the dialog is returned and the view attached.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflateDialogView(inflater, container, savedInstanceState, R.layout.language_dialog, getString(R.string.lvb_application_language_change_title));

        setActionButtonTitle(getString(R.string.lvb_application_language_change_save));

        List<String> localizedLanguages = new ArrayList<>();
        int selectedIndex = 0;
        // The checked row is the JSON index i of the matching entry. For example, with [EN, DE]
        // and current "DE", index 1 is checked.
        for (int i = 0; i < languages.length(); i++) {
            try {
                String l = languages.getJSONObject(i).getString("Language");
                if (l.equals("EN"))
                    localizedLanguages.add(getString(R.string.lvb_language_english));
                else if (l.equals("DE"))
                    localizedLanguages.add(getString(R.string.lvb_language_german));
                else if (l.equals("FR"))
                    localizedLanguages.add(getString(R.string.lvb_language_frensh));
                else if (l.equals("AT"))
                    localizedLanguages.add(getString(R.string.lvb_language_austria));
                else if (l.equals("NL"))
                    localizedLanguages.add(getString(R.string.lvb_language_dutch));
                else if (l.equals("DA"))
                    localizedLanguages.add(getString(R.string.lvb_language_danish));
                else if (l.equals("NO"))
                    localizedLanguages.add(getString(R.string.lvb_language_norwegian));
                else if (l.equals("SV"))
                    localizedLanguages.add(getString(R.string.lvb_language_swedish));

                // If no entry matches the current identifier, row 0 is checked but
                // selectedLanguage stays "".
                if (currentLanguageIdentifier.equals(l)) {
                    selectedLanguage = l;
                    selectedIndex = i;
                }
            } catch (JSONException e) {
                // An entry that is not an object or has no "Language" key is skipped and adds no
                // row.
                continue;
            }
        }

        ListView list = (ListView) view.findViewById(R.id.listview_language);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.language_list_item, localizedLanguages));
        list.setItemChecked(selectedIndex, true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // The clicked list position is used directly as an index into the JSON array,
                    // so rows and array entries are taken to line up one to one.
                    selectedLanguage = languages.getJSONObject(position).getString("Language");
                } catch (JSONException e) {
                }
            }
        });


        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // selectedLanguage is not saved; after recreation it is worked out again from the current
        // identifier.
        outState.putString("languages", languages.toString());
        outState.putString("currentLanguageIdentifier", currentLanguageIdentifier);
    }

}
