// Stand-in for the ESA platform's sectioned control file parser:
// "[name]" starts a section, "Keyword=Value" lines belong to it, "#" comments and blank lines are skipped.
package com.ibm.esa.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class SectionedControlFile {
    private final LinkedHashMap<String, Section> sections = new LinkedHashMap<String, Section>();

    public SectionedControlFile(String path) throws IOException {
        Section section = null;
        for (String line : Files.readAllLines(Paths.get(path))) {
            line = line.trim();
            int equals = line.indexOf('=');
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            } else if (line.startsWith("[") && line.endsWith("]")) {
                String name = line.substring(1, line.length() - 1).trim();
                section = sections.computeIfAbsent(name, Section::new);
            } else if (section != null && equals > 0) {
                section.add(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
        }
    }

    public ArrayList<String> getSectionNames() {
        return new ArrayList<String>(sections.keySet());
    }

    public Section getSection(String name) {
        return sections.get(name);
    }
}
