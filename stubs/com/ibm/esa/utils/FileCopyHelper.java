// Stand-in for the ESA platform's file copy helper.
package com.ibm.esa.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopyHelper {
    public static void copy(OutputStream out, InputStream in) throws IOException {
        in.transferTo(out);
    }
}
