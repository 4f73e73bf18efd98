/*
 * Drives the real window with TestFX. Each test points the shared CMake.makefile at a temporary
 * path, starts the window, then finds controls by id or by text. One test changes the chip,
 * optimization and clock, saves, and checks the written file. The other test passes a folder as
 * the Makefile and expects an error dialog.
 */
package cmake;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import javafx.application.Platform;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

class CMakeTest extends FxRobot
{
    @TempDir File dir;

    // start() runs later on the FX thread, since an error dialog blocks it until closed.
    void start(File makefile) throws Exception
    {
        // Set before start so the window is built with this file in the shared field.
        CMake.makefile = new Makefile(makefile);
        Stage stage = FxToolkit.registerPrimaryStage();
        Platform.runLater(() ->
        {
            try
            {
                new CMake().start(stage);
            } catch(Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        // Waits for queued FX work, including start, so the lookups below find the loaded scene or
        // an open dialog.
        WaitForAsyncUtils.waitForFxEvents();
    }

    @AfterEach
    void close() throws Exception
    {
        FxToolkit.cleanupStages();
    }

    @Test
    void windowSavesChosenValues() throws Exception
    {
        new File(dir, "src").mkdir();
        // With a single source file, the saved DST line holds only main.o.
        Files.writeString(dir.toPath().resolve("src/main.c"), "int main(void) { return 0; }\n");
        start(new File(dir, "Makefile"));
        ChoiceBox mmcu = lookup("#mmcu").query();
        ChoiceBox optimization = lookup("#optimization").query();
        TextField speed = lookup("#speed").query();
        assertEquals("ATmega328P", mmcu.getValue());
        assertEquals("Najmniejszy rozmiar (-Os)", optimization.getValue());
        assertEquals("16000000", speed.getText());
        // The changes run inside interact so they happen on the FX thread; speed is emptied here
        // so the robot's typing replaces the value.
        interact(() ->
        {
            mmcu.setValue("ATmega8");
            optimization.setValue("Podstawowa (-O1)");
            speed.clear();
        });
        clickOn(speed).write("8000000");
        clickOn("Zapisz");
        DialogPane dialog = lookup(".dialog-pane").query();
        assertTrue(dialog.getContentText().startsWith("Zapisano plik "), dialog.getContentText());
        clickOn("OK");
        String s = Files.readString(dir.toPath().resolve("Makefile"));
        assertTrue(s.contains("\nMMCU =\t\tatmega8\n") && s.contains("\nOPTIMIZE =\t1\n"), s);
        assertTrue(s.contains("\nF_CPU =\t\t8000000\n") && s.contains("DST = $(DIST)/main.o\n"), s);
    }

    @Test
    void unreadableMakefileShowsError() throws Exception
    {
        // Passing the folder itself as the Makefile path makes loading fail, and the dialog text
        // must name that path.
        start(dir);
        DialogPane dialog = lookup(".dialog-pane").query();
        assertTrue(dialog.getContentText().contains(dir.toString()), dialog.getContentText());
        clickOn("OK");
    }
}
