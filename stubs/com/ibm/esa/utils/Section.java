// Stand-in for the ESA platform's control file section: keywords with their values, in file order.
package com.ibm.esa.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Section {
    private final String name;
    private final LinkedHashMap<String, ArrayList<String>> values = new LinkedHashMap<String, ArrayList<String>>();

    Section(String name) {
        this.name = name;
    }

    void add(String keyword, String value) {
        values.computeIfAbsent(keyword, k -> new ArrayList<String>()).add(value);
    }

    public String firstValue(String keyword) {
        ArrayList<String> list = values.get(keyword);
        return list == null ? null : list.get(0);
    }

    public ArrayList<String> getKeywords() {
        return new ArrayList<String>(values.keySet());
    }

    public String toString() {
        return "[" + name + "] " + values;
    }
}
