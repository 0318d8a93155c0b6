/*
 * Represents one login method as a login menu item; it adds no state, so both constructors just
 * defer to LoginMenuItem.
 */
package com.brivitra.patientengagement.authentication.login.models.menuitems;

import com.brivitra.patientengagement.authentication.login.models.configparser.Feature;

/**
 * A login method offered on the login screen, such as a single sign-on button.
 */
@SuppressWarnings("unused")
public class LoginMethod extends LoginMenuItem {

    public LoginMethod(Feature feature, String languageTag) {
        super(feature, languageTag);
    }

    public LoginMethod() {
    }
}
