package com.zalrilio.feapp.ui;

/**
 * The type of RS, the UI text resource. No code works through this type, so it declares nothing.
 */
public interface RSInterface {
}
