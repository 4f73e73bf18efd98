/*
 * Shows a throwable's toString in a modal error alert with no header and waits until it is closed.
 */
package cmake;

import javafx.scene.control.Alert;

public class FX
{
    static void error(Throwable e)
    {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setHeaderText(null);
        alert.setContentText(e.toString());
        alert.showAndWait();
    }
}
