/*
 * Reads and writes one report-model row per name. The page config is stored as Java-serialized
 * bytes and the body font size as an INT. getReportModel always returns a two-element list, with
 * null for a missing row or a null column. It turns any SQL, stream or class-loading failure into
 * an IllegalStateException. saveReportModel replaces a row by deleting and then inserting on the
 * caller's connection, so the two steps commit together only if that connection runs them in one
 * transaction.
 */
package com.solrinix.tools.sreport.server;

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
 * Server side store of report models in table usun_report_model(mc VARCHAR key, pageconfig
 * VARBINARY Java-serialized ReportPageConfig, ztdx INT body font size).
 */
public class RMAccesser {
    private RMAccesser() {
    }

    /** The list {ReportPageConfig or null, Integer body font size or null} of the named model. */
    public static List getReportModel(String modelName, Connection conn) {
        // Both slots are filled with null first so that set(0) and set(1) are valid and a missing
        // row simply returns {null, null}.
        Vector<Object> ret = new Vector<Object>(2);
        ret.add(null);
        ret.add(null);
        try (PreparedStatement ps = conn.prepareStatement("SELECT pageconfig,ztdx FROM usun_report_model WHERE mc=?")) {
            ps.setString(1, modelName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    byte[] b = rs.getBytes(1);
                    // A SQL NULL page-config column leaves slot 0 as null instead of being passed
                    // to ObjectInputStream.
                    if (b != null) {
                        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b))) {
                            ret.set(0, in.readObject());
                        }
                    }
                    // getInt returns 0 for SQL NULL, so wasNull is what tells a stored 0 apart
                    // from a missing size.
                    int size = rs.getInt(2);
                    ret.set(1, rs.wasNull() ? null : Integer.valueOf(size));
                }
            }
        } catch (SQLException | IOException | ClassNotFoundException e) {
            throw new IllegalStateException("读取报表模板 " + modelName + " 失败: " + e.getMessage(), e);
        }
        return ret;
    }

    /** Inserts or replaces a model from the list {ReportPageConfig, Integer body font size}. */
    public static void saveReportModel(String modelName, List data, Connection conn) throws SQLException, IOException {
        // Any existing row with this name is removed first so that the insert below acts as a
        // replace; a name with no row simply deletes nothing.
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM usun_report_model WHERE mc=?")) {
            ps.setString(1, modelName);
            ps.executeUpdate();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the stream before toByteArray flushes the serialized bytes into bos.
        try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
            // Only element 0, the page config, is serialized; element 1 goes into the INT column
            // as it is. data must therefore hold at least two elements.
            out.writeObject(data.get(0));
        }
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO usun_report_model(mc,pageconfig,ztdx) VALUES(?,?,?)")) {
            ps.setString(1, modelName);
            ps.setBytes(2, bos.toByteArray());
            ps.setObject(3, data.get(1));
            ps.executeUpdate();
        }
    }
}
