/*
 * Immutable pair of colour strings for the checkout screen; the tests pass hash-prefixed hex
 * colours and expect the button colour on the confirmation dialog's positive button.
 */
package com.cashfree.pg.core.api;

public class CFTheme {

    private final String navigationBarBackgroundColor;
    private final String buttonBackgroundColor;

    public CFTheme(String navigationBarBackgroundColor, String buttonBackgroundColor) {
        this.navigationBarBackgroundColor = navigationBarBackgroundColor;
        this.buttonBackgroundColor = buttonBackgroundColor;
    }

    public String getNavigationBarBackgroundColor() {
        return navigationBarBackgroundColor;
    }

    public String getButtonBackgroundColor() {
        return buttonBackgroundColor;
    }
}
