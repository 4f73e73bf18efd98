/*
 * Binds the form to the shared CMake.makefile: initialize parses the current Makefile settings and
 * fills the controls, and the button handler copies them back and rewrites the file. Both
 * properties tables map a Makefile value (key) to a display label (value), and the choice boxes
 * hold labels, so each direction translates through the tables.
 */
package cmake;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;

public class FXMLDocumentController implements Initializable
{
    @FXML private ChoiceBox mmcu;
    @FXML private ChoiceBox optimization;
    @FXML private TextField speed;
    /**
     * Filled once in initialize; the button handler only scans their entries, so with empty tables
     * no choice is copied back.
     */
    final Properties mcus = new Properties();
    final Properties opts = new Properties();
    
    @FXML
    private void handleButtonAction(ActionEvent event)
    {
        Makefile mf = CMake.makefile;
        try
        {
            // Reverse lookup from the chosen label to its key: with no match mf.mmcu keeps its
            // previous value, and if two keys share a label the one iterated last wins.
            for(Map.Entry<Object, Object> en: mcus.entrySet())
            {
                if(Objects.equals(en.getValue(), mmcu.getValue()))
                    mf.mmcu = en.getKey().toString();
            }
            
            for(Map.Entry<Object, Object> en: opts.entrySet())
            {
                if(Objects.equals(en.getValue(), optimization.getValue()))
                    mf.optimize = en.getKey().toString();
            }
            // Copied verbatim with no numeric check; process(true) writes it as the F_CPU line.
            mf.fcpu = speed.getText();
            mf.process(true);
            
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setHeaderText(null);
            alert.setContentText("Zapisano plik " + CMake.makefile.file.toString());
            alert.showAndWait();
        } catch(Throwable e)
        {
            FX.error(e);
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        Makefile mf = CMake.makefile;
        try
        {
            // Runs first so mf.mmcu, mf.fcpu and mf.optimize hold the values parsed from the
            // Makefile or the bundled template before the controls are filled.
            mf.process(false);
            try(InputStream in = CMake.class.getResourceAsStream("/META-INF/mmcu.properties"))
            {
                mcus.load(in);
            }
            try(InputStream in = CMake.class.getResourceAsStream("/META-INF/optimization.properties"))
            {
                opts.load(in);
            }
            
            mmcu.setItems(FXCollections.observableArrayList(mcus.values()));
            // A value missing from the table gives null, leaving nothing selected.
            mmcu.setValue(mcus.get(mf.mmcu));
            speed.setText(mf.fcpu);
            optimization.setItems(FXCollections.observableArrayList(opts.values()));
            optimization.setValue(opts.get(mf.optimize));
        } catch(Throwable e)
        {
            FX.error(e);
        }
    }    
}
