/*
 * Tells a listener that a controller has edited its setting object.
 */
package tw.com.wellaria.lt20.controller;

public interface ChangeCallback {
    public void onChange();
}
