// Stand-in for the ESA platform's inventory.
package com.ibm.esa.inventory;

import java.io.Serializable;

public class Inventory implements Serializable {
    private static final long serialVersionUID = 1L;
}
