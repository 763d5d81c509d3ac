/*
 * Single-method listener that view controllers call after a setting changes.
 */
package tw.com.wellaria.lt10.controller;

public interface ChangeCallback {
    void onChange();
}
