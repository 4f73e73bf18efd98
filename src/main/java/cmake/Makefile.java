/*
 * Reads a Makefile line by line, or a bundled template when the file is missing, and either parses
 * a fixed set of variable assignments into public fields or rewrites them from those fields. In
 * save mode it also regenerates the delimited automatic section, listing objects and pattern rules
 * for every .c file under the source directory, and writes the result back to the same file.
 * process(false) loads values and process(true) saves them, so fields changed between the two
 * calls end up in the file.
 */
package cmake;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class Makefile
{
    final File file;
    public String fcpu = "16000000";
    public String mmcu = "atmega328p";
    public String optimize = "s";
    public String avrdude = "";
    public String sources = "src";
    public String dist = "bin";

    public Makefile(File file)
    {
        this.file = file;
    }

    private final String PROMPT_BEGIN = "#=======[ Sekcja generowana automatycznie. Nie należy jej modyfikować ]=========";
    private final String PROMPT_END = "#===============================================================================";

    /**
     * Leading comment lines are dropped on every read, which is why save mode adds its own header
     * first; without that skip, each save would stack another header.
     */
    void process(boolean save) throws FileNotFoundException, IOException
    {
        LinkedList<String> lines = new LinkedList<>();

        if(save)
        {
            lines.add("# Plik wygenerowany przez JAvrMake");
            lines.add("");
            lines.add("");
        }

        boolean genSection = false;
        boolean header = true;

        InputStream in = (file.exists()) ? new FileInputStream(file) : Makefile.class.getResourceAsStream("/META-INF/Makefile");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in)))
        {
            for(String line; (line = reader.readLine()) != null;)
            {
                if(header && line.startsWith("#"))
                    continue;

                header = false;

                if(genSection)
                {
                    // Clears the flag at the closing marker, so every line of the old generated
                    // section, both markers included, is discarded.
                    genSection &= !line.trim().equals(PROMPT_END);

                    // The new section is inserted where the old one ended, keeping its place among
                    // the surrounding lines.
                    if(save && !genSection)
                    {
                        buildDynamicSection(lines);
                    }
                    continue;
                }
                
                genSection = line.trim().equals(PROMPT_BEGIN);

                if(genSection)
                    continue;

                // Matching uses the trimmed prefix and the first '=', so "F_CPU = 8000000" loads
                // fcpu as "8000000"; in save mode the line is replaced by one built from the
                // field, tabs included.
                if(line.trim().startsWith("F_CPU") && line.contains("="))
                {
                    if(save)
                        lines.add("F_CPU =\t\t" + fcpu);
                    else
                        fcpu = line.substring(line.indexOf("=") + 1).trim();
                    continue;
                }

                if(line.trim().startsWith("MMCU") && line.contains("="))
                {
                    if(save)
                        lines.add("MMCU =\t\t" + mmcu);
                    else
                        mmcu = line.substring(line.indexOf("=") + 1).trim();
                    continue;
                }

                if(line.trim().startsWith("OPTIMIZE") && line.contains("="))
                {
                    if(save)
                        lines.add("OPTIMIZE =\t" + optimize);
                    else
                        optimize = line.substring(line.indexOf("=") + 1).trim();
                    continue;
                }

                if(line.trim().startsWith("AVRDUDE") && line.contains("="))
                {
                    if(save && avrdude != null)
                        lines.add("AVRDUDE =\t" + avrdude);
                    else
                        avrdude = line.substring(line.indexOf("=") + 1).trim();
                    continue;
                }

                if(line.trim().startsWith("SRC") && line.contains("="))
                {
                    if(save)
                        lines.add("SRC =\t\t" + sources);
                    else
                        sources = line.substring(line.indexOf("=") + 1).trim();
                    continue;
                }

                if(line.trim().startsWith("DIST") && line.contains("="))
                {
                    if(save)
                        lines.add("DIST =\t\t" + dist);
                    else
                        dist = line.substring(line.indexOf("=") + 1).trim();
                    continue;
                }

                lines.add(line);
            }
        }

        if(!save) return;

        // Opened only after the reader is closed, so the existing file is fully read before
        // FileOutputStream truncates it.
        try (OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file))))
        {
            // Counts consecutive blank lines: for three blanks in a row only the first newline is
            // written, and any non-blank line resets the count.
            int empty = 0;
            for(String s: lines)
            {
                if(s.trim().isEmpty()) // Nie więcej niż 1 pusta linia pod rząd
                {
                    empty++;
                    if(empty < 2) writer.append("\n");
                } else
                {
                    empty = 0;
                    writer.append(s).append("\n");
                }
            }
        }
    }
    
    /**
     * Depth-first walk collecting every file whose name ends in .c; listFiles returns null for a
     * non-directory or an unreadable one, which ends that branch quietly.
     */
    void visit(File dir, List<File> cfiles)
    {
        File[] list = dir.listFiles();
        if(list == null) return;
        
        for(File f: list)
        {
            if(f.isDirectory())
                visit(f, cfiles);
            else if(f.getName().endsWith(".c"))
                cfiles.add(f);
        }
    }

    private void buildDynamicSection(LinkedList<String> lines) throws IOException
    {
        List<File> cfiles = new LinkedList<>();
        File srcs = new File(file.getParentFile(), sources);
        visit(srcs, cfiles);

        Set<String> dirs = new TreeSet<>();
        StringWriter sw = new StringWriter();

        for(File f: cfiles)
        {
            // Stripping the canonical source prefix leaves a path that starts with a separator:
            // src/drv/uart.c becomes /drv/uart.c, then /drv/uart.o once backslashes become slashes
            // and the extension is swapped.
            String s = f.getCanonicalPath().substring(srcs.getCanonicalPath().length());
            s = s.replace("\\", "/");
            s = s.substring(0, s.lastIndexOf(".")) + ".o";
            
            // Every object after the first is preceded by a backslash, newline and tab, so the DST
            // value spans several make lines.
            if(!sw.toString().isEmpty())
                sw.append(" \\\n\t");

            sw.append("$(DIST)").append(s);
            // The TreeSet drops duplicate directories and sorts them; a file directly in the
            // source root gives an empty directory and the rule $(DIST)/%.o: $(SRC)/%.c.
            dirs.add(s.substring(0, s.lastIndexOf("/")));
        }

        lines.add(PROMPT_BEGIN);
        lines.add("");
        lines.add("");
        lines.add("DST = " + sw.toString());
        lines.add("");
        for(String d: dirs)
        {
            lines.add("$(DIST)" + d + "/%.o: $(SRC)" + d + "/%.c");
            lines.add("\t$(CC) $(CFLAGS) -c $< -o $@");
            lines.add("");
        }
        lines.add(PROMPT_END);
    }
}
