/*
 * Declares a single callback that receives a device string.
 */
package unnamed;

public interface AutomationSettings {
    public void accept(String device);
}
