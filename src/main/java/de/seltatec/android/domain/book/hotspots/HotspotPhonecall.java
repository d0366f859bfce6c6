/*
 * Hotspot holding a phone number as a plain string, stored exactly as set and not checked.
 */
package de.seltatec.android.domain.book.hotspots;

public class HotspotPhonecall extends Hotspot {

    private String number;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
