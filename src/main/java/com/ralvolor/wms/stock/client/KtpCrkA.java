/*
 * Menu action that puts a new KtpCrkPane inside a panel with a ten-pixel cyan border. It shows
 * that panel on the given desktop, titled with the action's name, and only then loads the pane's
 * data.
 */
package com.ralvolor.wms.stock.client;

import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ZCAction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;

public class KtpCrkA extends ZCAction {
	JDesktopPane desktop;

	public KtpCrkA(final JDesktopPane desktop) {
		super("空托盘出入库...(T)");
		this.desktop = desktop;
	}

	public void actionPerformed(final ActionEvent e) {
		final MainPaneRoot p = new KtpCrkPane();
		// The report title and the internal frame title both come from getName().
		p.setReportTitle(getName());
		final JInternalFrame f = ObjectFactory.createInternalFrame(getName());
		final JPanel cp = new JPanel(new BorderLayout());
		cp.setBorder(BorderFactory.createMatteBorder(10, 10, 10, 10,
				Color.cyan));
		cp.add(p);
		f.setContentPane(cp);
		cp.setName(f.getTitle());
		ClientUtil.showFrame(desktop, cp);
		p.loadData(null);
	}
}
