/*
 * Starts a JavaFX window whose layout is loaded from FXMLDocument.fxml and keeps the Makefile it
 * works on in a shared static field, which tests replace before start runs.
 */
package cmake;

import java.io.File;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class CMake extends Application
{
    // The Makefile of the folder the program runs in.
    static Makefile makefile = new Makefile(new File("Makefile"));

    @Override
    public void start(Stage stage) throws Exception
    {
        Parent root = FXMLLoader.load(CMake.class.getResource("FXMLDocument.fxml"));
        stage.setScene(new Scene(root));
        stage.setTitle("JAvrMake");
        stage.show();
    }

    public static void main(String[] args)
    {
        launch(args);
    }
}
