// Stand-in for the ESA platform's transmit persistence provider type.
package com.ibm.esa.transmit;

import java.sql.Connection;

public interface PersistenceProvider {
    Connection getConnection();

    void close();
}
