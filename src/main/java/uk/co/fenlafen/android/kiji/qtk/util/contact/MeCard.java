/*
 * Builds a MECARD string from a contact while ignoring its enabled-field flags. It writes the
 * name, every phone number, the first email, URL and address, and the notes when present. For
 * numbers {Home: "1", Mobile: "2"} the text reads
 * "MECARD:N:name;TEL:1;TEL:2;EMAIL:…;URL:…;ADR:…;NOTE:…;", with numbers in keySet order and a
 * closing ";".
 */
package uk.co.fenlafen.android.kiji.qtk.util.contact;

import uk.co.fenlafen.android.kiji.qtk.util.StringHelpers;

public class MeCard extends ContactCard {

    public MeCard(Contact contact) {
        super(contact);
    }

    @Override
    protected void createCardString(Contact contact) {
        String name = StringHelpers.join(contact.reverseDisplayName(), ",");
        String[] numbers = new String[contact.numbers().size()];
        String note = "";
        int i = 0;
        for (PhoneType key : contact.numbers().keySet()) {
            numbers[i++] = "TEL:" + contact.numbers().get(key);
        }
        String allNumbers = StringHelpers.join(numbers, ";");
        if (contact.hasNotes()) {
            note = contact.notes();
        }
        String[] lines = new String[]{
            "MECARD:N:" + name,
            allNumbers,
            "EMAIL:" + Contact.getFirst(contact.emails()),
            "URL:" + Contact.getFirst(contact.urls()),
            "ADR:" + Contact.getFirst(contact.simpleAddresses(",")),
            "NOTE:" + note
        };
        mCardString = StringHelpers.join(lines, ";") + ";";
    }

}
