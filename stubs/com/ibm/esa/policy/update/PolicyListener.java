// Stand-in for the older ESA policy listener type, used only by the older PolicyUpdateRetriever.
package com.ibm.esa.policy.update;

import java.io.File;

public interface PolicyListener {
    void updated(File path);
}
