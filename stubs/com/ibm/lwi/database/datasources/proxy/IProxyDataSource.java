// Stand-in for the Lotus proxy data source type, bound in JNDI as jdbc/ProxyDS; the host serves it with embedded Derby.
package com.ibm.lwi.database.datasources.proxy;

import java.sql.Connection;
import java.sql.SQLException;

public interface IProxyDataSource {
    Connection getConnection(String appId) throws SQLException;
}
