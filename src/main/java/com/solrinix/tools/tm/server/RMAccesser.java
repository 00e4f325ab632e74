/*
 * Stores each ticket model as one row keyed by name, holding its page data and object list as
 * Java-serialized bytes. serialize and deserialize are the shared conversions, and deserialize
 * maps a SQL NULL column to null. getTicketModel always returns a two-element list and wraps every
 * failure in IllegalStateException. The name, save and delete methods pass SQL errors up to the
 * caller. Saving reuses the delete and then inserts, so a save replaces any row with the same
 * name.
 */
package com.solrinix.tools.tm.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

/**
 * Server side store of ticket models in table usun_ticket_model(mc VARCHAR key, pagedata and
 * objects VARBINARY: Java-serialized PageData and Vector of object maps).
 */
public class RMAccesser {
    private RMAccesser() {
    }

    static byte[] serialize(Object o) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources flushes its buffered data into bos before
        // toByteArray reads it.
        try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(o);
        }
        return bos.toByteArray();
    }

    static Object deserialize(byte[] b) throws IOException, ClassNotFoundException {
        // A SQL NULL column arrives as a null array and comes back as null, for example page data
        // that was saved as null.
        if (b == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b))) {
            return in.readObject();
        }
    }

    /**
     * The model as the list {PageData or null, Vector of object maps}; the vector is empty when
     * the model does not exist.
     */
    public static List getTicketModel(String modelName, Connection conn) {
        // The defaults are null page data and an empty object vector, so a missing row yields
        // {null, []} rather than an error.
        Vector<Object> ret = new Vector<Object>(2);
        ret.add(null);
        ret.add(new Vector<Object>());
        try (PreparedStatement ps = conn.prepareStatement("SELECT pagedata,objects FROM usun_ticket_model WHERE mc=?")) {
            ps.setString(1, modelName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    ret.set(0, deserialize(rs.getBytes(1)));
                    Object objects = deserialize(rs.getBytes(2));
                    // A null objects column keeps the empty vector, so element 1 is never null for
                    // callers that iterate it.
                    if (objects != null) {
                        ret.set(1, objects);
                    }
                }
            }
        } catch (SQLException | IOException | ClassNotFoundException e) {
            // Checked SQL, stream and class-loading failures become an unchecked exception whose
            // message includes the model name.
            throw new IllegalStateException("读取票据模板 " + modelName + " 失败: " + e.getMessage(), e);
        }
        return ret;
    }

    /** Names of all stored models (opr 50). */
    public static Vector<String> getTicketModelNames(Connection conn) throws SQLException {
        Vector<String> names = new Vector<String>();
        // ORDER BY mc returns the names sorted; with no rows the vector is empty.
        try (PreparedStatement ps = conn.prepareStatement("SELECT mc FROM usun_ticket_model ORDER BY mc");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                names.add(rs.getString(1));
            }
        }
        return names;
    }

    /** Inserts or replaces a model (opr 52). */
    public static void saveTicketModel(String modelName, Vector objects, Object pageData, Connection conn)
            throws SQLException, IOException {
        // Whether a row existed is ignored here; the delete only clears the way for the insert,
        // and the pair commits together only inside the caller's transaction.
        deleteTicketModel(modelName, conn);
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO usun_ticket_model(mc,pagedata,objects) VALUES(?,?,?)")) {
            ps.setString(1, modelName);
            // Null page data is stored as SQL NULL rather than as a serialized null, and
            // getTicketModel reads it back as null.
            ps.setBytes(2, pageData == null ? null : serialize(pageData));
            ps.setBytes(3, serialize(objects));
            ps.executeUpdate();
        }
    }

    /** Deletes a model (opr 53); true if it existed. */
    public static boolean deleteTicketModel(String modelName, Connection conn) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM usun_ticket_model WHERE mc=?")) {
            ps.setString(1, modelName);
            // The update count is the number of rows removed, so an unknown name gives 0 and
            // returns false.
            return ps.executeUpdate() > 0;
        }
    }
}
