package com.plugin.solitaire.tools;

/**
 * Callback with no arguments and no result; any state it needs must be captured by the
 * implementation.
 */
public interface ObjectCall {
    /*If you want a function that can be passed as parameters,
    you can define a callback.*/
    public void apply();
}
