package de.seltatec.android.core.events;

import de.seltatec.android.core.config.Configuration;

/**
 * Posted on the event bus after the user picked an application language.
 */
public class ApplicationLanguageChangedEvent {

    private final Configuration settings;
    /**
     * False when the language picked is the one already set.
     */
    private final boolean changed;

    public ApplicationLanguageChangedEvent(Configuration settings, boolean changed) {
        this.settings = settings;
        this.changed = changed;
    }

    /**
     * The application settings, already holding the new "Language".
     */
    public Configuration getSettings() {
        return settings;
    }

    public boolean isChanged() {
        return changed;
    }
}
