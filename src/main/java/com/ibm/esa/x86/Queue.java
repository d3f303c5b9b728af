package com.ibm.esa.x86;

import com.ibm.esa.logging.Log;
import com.ibm.esa.logging.LogFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.sql.rowset.serial.SerialBlob;

import org.osgi.framework.ServiceRegistration;

/**
 * 
 * Queue of messages for transmission
 * 
 */
public class Queue implements com.ibm.esa.transmit.Queue {

    static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5722-SSI, 5765-E73, 5639-N89 (C) COPYRIGHT 2008, 2008.  All Rights Reserved. US Government Users restricted Rights - Use, Duplication or Disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    /**
     * INDEX_VALUE is generated by the database and grows with each insert, so every row has a
     * unique key for the delete in dequeue(). OBJECT_DATA holds the Java-serialized payload.
     */
    private static final String CREATE_TABLE = "CREATE TABLE ESA.QUEUE ("
        + "INDEX_VALUE BIGINT GENERATED ALWAYS AS IDENTITY, " //$NON-NLS-1$ //$NON-NLS-2$
        + "OBJECT_DATA BLOB, " //$NON-NLS-1$
        + "PRIMARY KEY(INDEX_VALUE))"; //$NON-NLS-1$
    private static final String DELETE = "DELETE FROM ESA.QUEUE " //$NON-NLS-1$
        + "WHERE INDEX_VALUE=?"; //$NON-NLS-1$
    private static final String INSERT = "INSERT INTO ESA.QUEUE " //$NON-NLS-1$
        + "(OBJECT_DATA) " //$NON-NLS-1$
        + "VALUES (?)"; //$NON-NLS-1$
    private static final String SELECT = "SELECT * FROM ESA.QUEUE"; //$NON-NLS-1$

    private static Log cvLog = LogFactory.getLog(Queue.class);

    private ServiceRegistration ivRegistration = null;

    /**
     * 
     * Constructs new Queue instance
     * 
     */
    public Queue() {
        if (cvLog.isDebugEnabled()) {
            cvLog.debug("Queue()"); //$NON-NLS-1$
        }

        // The table is created before register(), so creation has already been attempted by the
        // time the service is published to other bundles.
        createTable();
        register();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.esa.transmit.Queue#close()
     */
    public void close() {
        if (cvLog.isDebugEnabled()) {
            cvLog.debug("close()"); //$NON-NLS-1$
        }

        unregister();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.esa.transmit.Queue#dequeue()
     */
    public Object dequeue() {
        Object result = null;
        Connection connection = null;

        try {

            // Get database connection
            connection = getConnection();

            // Prepare select statement
            PreparedStatement statement = connection.prepareStatement(SELECT);

            // Execute select statement
            ResultSet resultSet = statement.executeQuery();

            // Process result set
            while (resultSet.next()) {
                // Columns are read by position. This relies on SELECT * returning INDEX_VALUE
                // first and OBJECT_DATA second, as declared in CREATE_TABLE.
                long indexValue = resultSet.getLong(1);
                Blob objectData = new SerialBlob(resultSet.getBytes(2));

                // Prepare delete statement
                Connection connection2 = getConnection();
                PreparedStatement statement2 = connection2
                    .prepareStatement(DELETE);

                // Execute delete statement
                statement2.setLong(1, indexValue);
                // A row counts as taken only if this delete removed it. A count of 0 means another
                // caller deleted it first, so the loop tries the next row.
                int count = statement2.executeUpdate();

                // Process dequeued object if any
                if (count > 0) {
                    // The row is already deleted here. If the payload fails to deserialize, the
                    // message is dropped and null is returned.
                    result = deserializeObject(objectData);
                    connection2.close();
                    break;
                }
                connection2.close();   
            }

        } catch (SQLException e) {
            cvLog.error("dequeue() unexpected exception", e); //$NON-NLS-1$
        } finally {
            closeConnection(connection);
        }

        if (result != null && cvLog.isDebugEnabled()) {
            cvLog.debug("dequeue() = " + result); //$NON-NLS-1$
        }

        // A null result covers several cases: an empty table, no connection, an SQL error, or a
        // payload that could not be deserialized.
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.esa.transmit.Queue#enqueue(java.lang.Object)
     */
    public void enqueue(final Object object) {
        if (cvLog.isDebugEnabled()) {
            cvLog.debug("enqueue(" + object + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        Connection connection = null;

        try {

            // Serialize object, store nothing if it cannot be serialized
            Blob blob = serializeObject(object);
            // If serialization fails, for example because the object is not Serializable, nothing
            // is inserted and the caller gets no error. The finally block then sees a null
            // connection.
            if (blob == null) {
                return;
            }

            // Get database connection
            connection = getConnection();

            // Prepare update statement
            PreparedStatement statement = connection.prepareStatement(INSERT);
            statement.setBlob(1, blob);

            // Execute update statement
            statement.execute();

        } catch (SQLException e) {
            cvLog.error("enqueue() unexpected exception", e); //$NON-NLS-1$
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Creates database table
     */
    private void createTable() {
        if (cvLog.isDebugEnabled()) {
            cvLog.debug("createTable()"); //$NON-NLS-1$
        }

        Connection connection = null;

        try {

            // Get database connection
            connection = getConnection();

            // Execute statement (will fail harmlessly if table exists)
            PreparedStatement stmt = connection.prepareStatement(CREATE_TABLE);
            // Any SQLException is treated as "table exists", including a failure to connect.
            stmt.execute();

        } catch (SQLException e) {
            if (cvLog.isDebugEnabled()) {
                cvLog.debug("createTable(): Table already created."); //$NON-NLS-1$
            }
        } finally {
            closeConnection(connection);
        }

    }

    /**
     * Serializes object as a Blob table column
     * 
     * @param object Object to serialize
     * @return Blob table column
     */
    private Blob serializeObject(final Object object) {
        if (cvLog.isDebugEnabled()) {
            cvLog.debug("serializeObject(" + object + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        Blob result = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            // The whole serialized object graph is built in memory before it is stored.
            result = new SerialBlob(baos.toByteArray());

        } catch (Exception e) {
            cvLog.error("serializeObject() unexpected exception", e); //$NON-NLS-1$
        }

        return result;
    }

    /**
     * Deserializes object from a Blob table column
     * 
     * @param blob Blob table column
     * @return deserialized object
     */
    private Object deserializeObject(final Blob blob) {
        if (cvLog.isDebugEnabled()) {
            cvLog.debug("deserializeObject(blob)"); //$NON-NLS-1$
        }

        Object result = null;

        try {
            // Blob positions start at 1. The int cast limits a payload to Integer.MAX_VALUE bytes.
            byte[] buffer = blob.getBytes(1L, (int) blob.length());
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            ObjectInputStream ois = new ObjectInputStream(bais);
            result = ois.readObject();

        } catch (Exception e) {
            cvLog.error("deserializeObject() unexpected exception", e); //$NON-NLS-1$
        }

        return result;
    }

    /**
     * Returns database connection
     * 
     * @return database connection
     */
    private Connection getConnection() throws SQLException {
        // Each call gets its own connection, and the caller is responsible for closing it.
        Connection connection = Activator.getInstance().getPersistenceProvider()
            .getConnection();
        if (connection == null) {
            throw new SQLException("No database connection"); //$NON-NLS-1$
        }
        return connection;
    }

    /**
     * Closes database connection, if any
     * 
     * @param connection database connection or null
     */
    private void closeConnection(final Connection connection) {
        // Close failures are ignored so they cannot replace the caller's result or exception.
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) { /* ignore */
        }
    }

    /**
     * Registers service
     */
    private void register() {
        if (cvLog.isDebugEnabled()) {
            cvLog.debug("register()"); //$NON-NLS-1$
        }

        Hashtable p = new Hashtable();
        p.put("service.vendor", "IBM"); //$NON-NLS-1$ //$NON-NLS-2$
        p.put("service.description", "ESA x86 Queue provider"); //$NON-NLS-1$ //$NON-NLS-2$
        // Consumers find this queue through the transmit Queue interface name, not through this
        // class.
        ivRegistration = Activator.getInstance().getContext()
            .registerService(com.ibm.esa.transmit.Queue.class.getName(), this, p);
    }

    /**
     * Unregisters service
     */
    private void unregister() {
        // A second close() finds the registration null and does nothing.
        if (ivRegistration != null) {
            if (cvLog.isDebugEnabled()) {
                cvLog.debug("unregister()"); //$NON-NLS-1$
            }

            ivRegistration.unregister();
            ivRegistration = null;
        }
    }
}
