/*
 * Asks for a report name, loads that report's page set-up and body font size from the server, and
 * lets the user edit and save them. The defaults (orientation 0, margins 15.0 and 15.0, font size
 * 12) remain when the read fails, returns something other than a ReportModel, or leaves a field
 * null. The edit dialog repeats until a save succeeds or the user cancels. A non-numeric margin or
 * a failed save therefore keeps the entered values on screen for another try.
 */
package com.solrinix.tools.sreport.gui;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.tools.sreport.data.ReportModel;
import com.solrinix.tools.sreport.data.ReportPageConfig;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Report designer: page set-up (orientation, margins) and body font size of a named report
 * model (the report title). Reads with (1, 4, name), saves with (1, 56, {name, {ReportPageConfig,
 * Integer}}).
 */
public class ReportDesigner {
    private ReportDesigner() {
    }

    public static void showDialog(Component owner, String title) {
        String name = JOptionPane.showInputDialog(owner, "报表名称(即报表标题)", title, JOptionPane.QUESTION_MESSAGE);
        // A cancelled prompt gives null and a blank entry trims to empty; both end here without
        // any server call.
        if (name == null || name.trim().length() == 0) {
            return;
        }
        name = name.trim();
        ReportPageConfig pc = new ReportPageConfig(0, 15.0, 15.0);
        Integer fontSize = Integer.valueOf(12);
        ObjectFromServlet ofs = SecureAccesser.commitRequest(1, 4, name);
        if (ofs.isSuccess() && ofs.getReturnedValue() instanceof ReportModel) {
            ReportModel rm = (ReportModel) ofs.getReturnedValue();
            if (rm.getPageConfig() != null) {
                pc = rm.getPageConfig();
            }
            if (rm.getBodyFontSize() != null) {
                fontSize = rm.getBodyFontSize();
            }
        }
        JComboBox<String> cbOrientation = new JComboBox<String>(new String[]{"纵向", "横向"});
        // Only a stored orientation of 1 selects the second choice; every other value shows as the
        // first.
        cbOrientation.setSelectedIndex(pc.getOrientation() == 1 ? 1 : 0);
        JTextField txtH = new JTextField(String.valueOf(pc.getHorizontalMargin()));
        JTextField txtV = new JTextField(String.valueOf(pc.getVerticalMargin()));
        // The font size is limited to 6 through 36 in steps of 1.
        JSpinner spFont = new JSpinner(new SpinnerNumberModel(fontSize.intValue(), 6, 36, 1));
        JPanel p = new JPanel(new GridLayout(4, 2, 4, 4));
        p.add(new JLabel("纸张方向"));
        p.add(cbOrientation);
        p.add(new JLabel("左右边距(mm)"));
        p.add(txtH);
        p.add(new JLabel("上下边距(mm)"));
        p.add(txtV);
        p.add(new JLabel("正文字号"));
        p.add(spFont);
        // Each OK press tries one save; Cancel or closing the dialog ends the method without
        // saving.
        while (JOptionPane.showConfirmDialog(owner, p, title + " - " + name, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            try {
                ReportPageConfig npc = new ReportPageConfig(cbOrientation.getSelectedIndex(),
                        Double.parseDouble(txtH.getText().trim()), Double.parseDouble(txtV.getText().trim()));
                // The payload is {name, [page config, font size]}, which is the same two-element
                // list that the server-side store reads back by position.
                ofs = SecureAccesser.commitRequest(1, 56, new Object[]{name,
                        new java.util.ArrayList<Object>(Arrays.asList(npc, (Integer) spFont.getValue()))});
                // Only a successful save ends the loop; otherwise the dialog is shown again with
                // the same inputs.
                if (SecureAccesser.isSuccess(ofs, owner)) {
                    JOptionPane.showMessageDialog(owner, "已保存");
                    return;
                }
            } catch (NumberFormatException e) {
                // A margin that does not parse as a double lands here, and the loop then shows the
                // dialog again.
                JOptionPane.showMessageDialog(owner, "边距须为数字");
            }
        }
    }
}
