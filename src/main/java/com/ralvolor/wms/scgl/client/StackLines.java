/*
 * Builds a left-side tabbed panel with one StackLinePane per row of the first query. While the
 * panel is shown, a daemon thread polls every three seconds. Each poll queries with the selected
 * pane's ids and hands the result to that pane on the event thread. addNotify starts the thread
 * and removeNotify stops it.
 */
package com.ralvolor.wms.scgl.client;

import com.ralvolor.wms.util.ClientUtil;
import com.solrinix.client.SecureAccesser;
import com.solrinix.util.ResourceLoader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public final class StackLines extends JPanel implements Runnable{
	public StackLines(){
		super(new BorderLayout());
		String sql = "SELECT gwid,gwcs9,gwcs1,gwcs2,gwcs3,gwcs4 FROM sc_gwxx WHERE gwzt=1 ORDER BY sx";
		Vector<Vector> lines=ClientUtil.getSqlResult(sql,null);

		tabs = new JTabbedPane(JTabbedPane.LEFT);
		for(Vector<String>one:lines){
			String id=one.get(0);

			int cnt=Integer.parseInt(one.get(1));

			// Column 0 is the tab's icon id and column 1 is parsed as the pane's count, so a
			// non-numeric value throws from this constructor; the remaining columns go to the pane
			// as strings.
			StackLinePane slp=new StackLinePane(one.subList(2, one.size()).toArray(new String[0]),cnt);
			tabs.addTab("", slp);
			int index=tabs.getTabCount()-1;
			// Tab 0 gets mnemonic '1', tab 1 gets '2', and so on.
			tabs.setMnemonicAt(index, (int)('1')+index);
			tabs.setIconAt(index, ResourceLoader.createImageIcon(id));
		}
		add(tabs);
	}
	
	public void run() {
		// The loop ends once removeNotify nulls readThread or a later addNotify replaces it.
		while (readThread == Thread.currentThread()) {
			try{
				// Polling is skipped while busy is set or no user is logged in.
				if(!busy&&SecureAccesser.getUser()!=null)doLogic();
			}catch(Exception e){
				e.printStackTrace();
				continue;
			}
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	@Override
	public void addNotify(){
		super.addNotify();
		busy = false;
		readThread = new Thread(this, getClass().getName());
		readThread.setDaemon(true);
		readThread.start();
	}

	@Override
	public void removeNotify(){
		busy = true;
		super.removeNotify();
		readThread = null;
	}

	private volatile Thread readThread;
	
	private void doLogic() throws Exception{
		Component sc = tabs.getSelectedComponent();
		// The scroll pane is unwrapped so the cast below gets the pane itself.
		if(sc instanceof JScrollPane)sc=((JScrollPane)sc).getViewport().getView();
		final StackLinePane slp = (StackLinePane)sc;
		
		// The pane's ids fill the four placeholders of sql.
		final Vector result=ClientUtil.getSqlResult(sql,slp.ids);
		// invokeAndWait blocks this thread until the pane is updated, so polls never overlap an
		// update.
		if (result != null)SwingUtilities.invokeAndWait(new Runnable(){
			public void run(){
				slp.showFiledsValue(result);
			}
		});
	}
	
	private volatile boolean busy;
	JTabbedPane tabs;
	
	String sql
	="SELECT ISNULL(zjsmwz,sbid),sbcs3,cfwz,classType,cellNo,runStatus FROM sc_cells\n"
	+"RIGHT JOIN (SELECT sbcs3,sbid FROM wxzd_sbztxx\n"
	+"WHERE sbid IN(?,?,?,?) AND sbcs3 IS NOT NULL)t\n"
	+"ON tpbh=sbcs3 AND isBinding='Y' AND runStatus NOT IN('完成', '进行中')\n"
	+"ORDER BY tpbh";
}
