/*
 * Checks WeighterComponent's read-gross-weight button and its edit right against the test server,
 * with a WcsStandIn process answering requests for service 99. The class signs in as sysadmin
 * once, starts that process before the tests and stops it after them. Each test builds its own
 * component around a net-weight field and answers the boxes it raises through
 * TestServer.answering.
 */
package com.ralvolor.wms.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvolor.wcs.standin.WcsStandIn;
import com.ralvolor.wms.TestServer;
import com.solrinix.client.RemoteAccesser;

import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The scale: WeighterComponent reads the weigher through the server and the WCS (99/38). */
public class WeighterComponentTest {
    /**
     * Started once for the class and stopped in stop(); weigh sets what it reports for a scale.
     */
    private static WcsStandIn wcs;

    @BeforeClass
    public static void login() throws Exception {
        TestServer.signIn("sysadmin", "admin");
        wcs = new WcsStandIn(TestServer.get().getServletRoot());
        RemoteAccesser.setServiceURL(99, wcs.start(0)); // the server's setting pointed at the stand-in
    }

    @AfterClass
    public static void stop() throws Exception {
        wcs.stop();
    }

    @Test
    public void theGrossWeightIsReadFromTheScaleAndTheNetWeightFollows() throws Exception {
        JTextField net = new JTextField();
        final WeighterComponent w = new WeighterComponent(net);
        JButton b = null;
        for (JButton one : TestServer.find(w, JButton.class)) {
            // The last button whose text starts with the read label is kept.
            b = one.getText().startsWith("读取毛重") ? one : b;
        }
        final JButton read = b;
        Runnable click = new Runnable() {
            public void run() {
                read.doClick();
            }
        };
        // Before any reading has been set, the click only shows a message; answering returns the
        // messages the click raised.
        assertEquals(Arrays.asList("未读取到称重器的数据"), TestServer.answering(click, JOptionPane.OK_OPTION));
        // weighter1 reports ready with 120.5, so the gross field takes 120.5 and the net field the
        // gross less the tare.
        wcs.weigh("weighter1", true, 120.5);
        assertEquals(0, TestServer.answering(click, JOptionPane.OK_OPTION).size());
        assertEquals("120.5", w.txtGrossWeightInput.getText());
        assertEquals("110.5", net.getText()); // less the tare of 10
        // A not-ready reading of 80.0 is refused with a message and leaves the earlier gross value
        // in place.
        wcs.weigh("weighter1", false, 80.0);
        assertEquals(Arrays.asList("请在设备待机且外侧停准时读取"), TestServer.answering(click, JOptionPane.OK_OPTION));
        assertEquals("120.5", w.txtGrossWeightInput.getText());
    }

    @Test
    public void onlyTheGrossInputRightLetsTheGrossWeightBeTyped() throws Exception {
        JTextField net = new JTextField();
        assertTrue(new WeighterComponent(net).txtGrossWeightInput.isEditable());
        assertFalse("the net weight is computed", net.isEditable());
        TestServer.signIn("user1", "123"); // without GRSSINPT
        try {
            assertFalse(new WeighterComponent(new JTextField()).txtGrossWeightInput.isEditable());
        } finally {
            TestServer.signIn("sysadmin", "admin");
        }
    }
}
