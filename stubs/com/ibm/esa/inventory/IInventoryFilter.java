// Stand-in for the ESA platform's inventory filter type: returns null to suppress the inventory.
package com.ibm.esa.inventory;

public interface IInventoryFilter {
    Inventory filterInventory(Inventory inventory);
}
