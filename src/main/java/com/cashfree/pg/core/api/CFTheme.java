package com.cashfree.pg.core.api;

/**
 * Colours as strings that Color.parseColor reads, such as "#6A3FD3".
 */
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
