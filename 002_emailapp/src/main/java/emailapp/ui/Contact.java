/*
 * Holds a contact's name and address trimmed, substituting localized placeholder texts when either
 * one is empty.
 */
package emailapp.ui;

import emailapp.lang.Lang;
import emailapp.util.StringUtils;

final class Contact {

    String name,
            address;

    public Contact(String name, String addr, String image) {

        this.name = StringUtils.isEmpty(name) ? Lang.getString(138) : name.trim();
        this.address = StringUtils.isEmpty(addr) ? Lang.getString(137) : addr.trim();

        if (!StringUtils.isEmpty(image)) {
            image.trim();
        }

    }
}
