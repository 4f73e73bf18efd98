/*
 * Tests Makefile directly in a temporary folder, where process(false) reads values and
 * process(true) writes the file. The cases are: reading with no file present, which gives template
 * values and creates nothing; a first save from the template with one object and one pattern rule
 * per source folder; a second save that replaces the generated section but keeps added lines; and
 * a save with no src folder.
 */
package cmake;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MakefileTest
{
    @TempDir File dir;

    /**
     * Creates src/main.c and src/drv/uart.c, sets the chip and clock, and saves, so the file lists
     * two objects in two folders.
     */
    Makefile sourcesAndSave() throws Exception
    {
        new File(dir, "src/drv").mkdirs();
        Files.writeString(dir.toPath().resolve("src/main.c"), "int main(void) { return 0; }\n");
        Files.writeString(dir.toPath().resolve("src/drv/uart.c"), "void uart(void) { }\n");
        Makefile mf = new Makefile(new File(dir, "Makefile"));
        mf.mmcu = "atmega8";
        mf.fcpu = "8000000";
        mf.process(true);
        return mf;
    }

    String text() throws Exception
    {
        return Files.readString(dir.toPath().resolve("Makefile"));
    }

    @Test
    void readWithoutMakefileGivesTemplateValues() throws Exception
    {
        Makefile mf = new Makefile(new File(dir, "Makefile"));
        // Every field starts as x, so the assertion proves process(false) overwrote each one;
        // avrdude comes back empty.
        mf.fcpu = mf.mmcu = mf.optimize = mf.avrdude = mf.sources = mf.dist = "x";
        mf.process(false);
        assertEquals("16000000 atmega328p s  src bin",
                String.join(" ", mf.fcpu, mf.mmcu, mf.optimize, mf.avrdude, mf.sources, mf.dist));
        assertFalse(new File(dir, "Makefile").exists());
    }

    @Test
    void saveCreatesMakefileFromTemplate() throws Exception
    {
        sourcesAndSave();
        String s = text();
        assertTrue(s.startsWith("# Plik wygenerowany przez JAvrMake\n"), s);
        assertTrue(s.contains("\nMMCU =\t\tatmega8\n") && s.contains("\nF_CPU =\t\t8000000\n"), s);
        assertTrue(s.contains("\nCC = avr-gcc\n") && s.contains("\nflash: $(DIST)/main.hex\n"), s);
        // Both orders pass, so the test does not depend on the order in which sources are found.
        assertTrue(s.contains("DST = $(DIST)/main.o \\\n\t$(DIST)/drv/uart.o\n")
                || s.contains("DST = $(DIST)/drv/uart.o \\\n\t$(DIST)/main.o\n"), s);
        assertTrue(s.contains("\n$(DIST)/%.o: $(SRC)/%.c\n\t$(CC) $(CFLAGS) -c $< -o $@\n"), s);
        assertTrue(s.contains("\n$(DIST)/drv/%.o: $(SRC)/drv/%.c\n"), s);
    }

    @Test
    void saveAgainRegeneratesSectionInPlace() throws Exception
    {
        Makefile mf = sourcesAndSave();
        Files.writeString(dir.toPath().resolve("Makefile"), text() + "\nLDFLAGS = -Wl,--gc-sections\n");
        Files.delete(dir.toPath().resolve("src/drv/uart.c"));
        mf.optimize = "2";
        mf.process(true);
        String s = text();
        // An equal first and last index means the marker appears exactly once, so the section was
        // replaced rather than appended.
        assertEquals(s.indexOf("Sekcja generowana"), s.lastIndexOf("Sekcja generowana"), s);
        assertTrue(s.contains("DST = $(DIST)/main.o\n") && !s.contains("drv"), s);
        assertTrue(s.contains("\nLDFLAGS = -Wl,--gc-sections\n"), s);
        Makefile read = new Makefile(new File(dir, "Makefile"));
        read.process(false);
        assertEquals("8000000 atmega8 2", String.join(" ", read.fcpu, read.mmcu, read.optimize));
    }

    @Test
    void missingSourceFolderGivesEmptySection() throws Exception
    {
        Makefile mf = new Makefile(new File(dir, "Makefile"));
        mf.process(true);
        String s = text();
        assertTrue(s.contains("\nDST = \n") && !s.contains("%.o"), s);
    }
}
