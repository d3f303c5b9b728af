// Stand-in for the ESA platform's inventory.
package com.ibm.esa.inventory;

public class Inventory {
}
