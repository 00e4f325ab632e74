/*
 * A voucher list over mar_fh_mast whose add command imports a txt or csv file instead: the file is
 * streamed to the server, and the pane then requeries rows with zt=0. Detail rows from mar_fh_detl
 * are shown by Mx and keyed by the selected row's quoted djbh from getDetailArgument. UPane edits
 * those details and saves them with request 2. Printing fills a TicketModel from the detail table,
 * and printOk records a finished print job on the server. Before a voucher is finished on the zt
 * status column, passToDoFinishCheck warns about parts whose stock would reach a breakpoint.
 */
package com.ralvolor.wms.xsgl.client;

import com.usun.frame.client.LocalSetting;
import com.ralvolor.wms.gui.VoucherPane;
import com.ralvolor.wms.util.Catalog;
import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.ralvolor.wms.xsgl.data.Constant;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.file.ZCFileFilter;
import com.solrinix.frame.client.DetailPane;
import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.swing.ZCButton;
import com.solrinix.swing.ZCFixPanel;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;
import com.solrinix.tools.tm.data.TicketModel;
import com.solrinix.tools.tm.print.PrintJobExecutedOkCallback;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class KbDr extends VoucherPane implements PrintJobExecutedOkCallback
{
	public KbDr()
	{
		this(new Object[] { "djbh", "kprq", "zt", "yhm drczr", "ddbh" ,"xwdw","scsj" });
	}

	protected KbDr(Object[] columns)
	{
		// Builds a non-choosing pane limited by the viewable customer-type filter. Subclasses that
		// need a stricter filter call the three-argument constructor directly.
		this(columns, false, ClientUtil.getViewableCustomerTypeFilter());
	}

	protected KbDr(Object[] columns, boolean forChoose, String chooseFilter)
	{
		super(columns, "mar_fh_mast", forChoose, chooseFilter);

		setCatalog(Catalog.YEWU_XSGL);
		setOpr(Constant.OPR_MT_XSFHTZD);
		setMx(createDetailPane(false));
		// Relabels the command caption at index 1 as an import action. doAdd below is overridden
		// to import a file rather than add a record.
		cmdText[1] = "导入(A)";
		setMultiSelectionEnabled(true);
		orderFilter = "ORDER BY kprq,jzsj";
	}

	/**
	 * Unlike the protected three-argument constructor, this one sets no catalog, operation, detail
	 * pane, caption or ordering.
	 */
	public KbDr(boolean forChoose, String chooseFilter)
	{
		super( new Object[] { "djbh", "kprq", "zt", "yhm", "xwdw", "memo",
		        "scsj", "shr", "shsj" }, "mar_fh_mast", forChoose, chooseFilter );
	}

	protected DetailPane createDetailPane(boolean onInputPane)
	{
		// Subclasses override this to supply their own Mx. It is called with false for the
		// browsing pane and with true from UPane.jbInit.
		return new Mx(onInputPane);
	}

	@Override
	protected EditPaneRoot createInputPane(boolean toAdd)
	{
		return new UPane();
	}

	@Override
	public QueryPane getQueryPane()
	{
		QueryPane qp = super.getQueryPane();
		// 查询项
		if (findColumn("fhdlx") >= 0)
		{
			QueryItem qi = createQueryItem("fhdlx", null, (byte) 3);
			qp.addQueryItem(qi);
		}
		if (findColumn("ddbh") >= 0)
		{
			QueryItem qi = createQueryItem("ddbh", null, (byte) 3, 3);
			qp.addQueryItem(qi);
		}
		return qp;
	}

	// 打印：把明细数据填入打印模板
	@Override
	public boolean fillModelData(TicketModel tm, int row)
	{
		DetailPane mx = getMx();
		// The detail pane holds only the selected voucher's rows. Printing any other row reloads
		// it first, otherwise the template would get the wrong voucher's lines, and the pane is
		// left showing that row.
		if (getSelectedRow() != row)
		{
			mx.loadData(getDetailArgument(row));
		}
		tm.setTextData(mx.getString("cpgg2"), (String) mx.getValueAt(0, "cpgg2"));

		TableColumnModel model = mx.getMainTable().getColumnModel();
		int rowCount = mx.getMainTable().getRowCount();
		// For each column whose header names a template column, every detail row's display value
		// is appended. A ybzQhdz column adds a "G" mark to template column "1" when the value is
		// empty and a "P" mark otherwise.
		for (int i = model.getColumnCount() - 1; i >= 0; i--)
		{
			TableColumn tc = model.getColumn(i);
			String columnName = tc.getHeaderValue().toString();
			if (tm.existColumnObject(columnName))
			{
				String fieldName = tc.getIdentifier().toString();
				for (int j = 0; j < rowCount; j++)
				{
					tm.addColumnValue(columnName, mx.getShowValueAt(j, fieldName));
				}
			}
			else if (tc.getIdentifier() == "ybzQhdz")
			{
				for (int j = 0; j < rowCount; j++)
				{
					String mark = ClientUtil.isNull(mx.getShowValueAt(j, "ybzQhdz")) ? "G" : "P";
					tm.addColumnValue("1", mark);
				}
			}
		}
		return true;
	}

	@Override
	protected void doAdd()
	{
		// The file filter and the number are passed unchanged to importFromFile, which sends the
		// number as the request operation.
		importFromFile(new ZCFileFilter(new String[] { "txt", "csv" }, "看板文件"), 17);
	}

	/**
	 * 从文件导入看板信息
	 */
	void importFromFile(final FileFilter ff, final int ii)
	{
		ZCFixPanel fileChoosePane = new ZCFixPanel();
		JButton cmdChoose = new ZCButton("选择文件...");
		cmdChoose.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JButton cmdChoose = (JButton) e.getSource();
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				chooser.addChoosableFileFilter(ff);
				// Starts the chooser in the import directory stored in the local settings, when
				// one is set.
				String defaultDir = (String) LocalSetting.getInstanceForCurrentSystemAndUser().getValue(
				        "options.import.dir");

				if (defaultDir != null) chooser.setCurrentDirectory(new File(defaultDir));
				int state = chooser.showOpenDialog(cmdChoose);

				if (state == JFileChooser.CANCEL_OPTION) return;
				File xlsFile = chooser.getSelectedFile();

				if (xlsFile != null)
				{
					String path = xlsFile.getAbsolutePath();
					// Climbs two container levels from the button to the input dialog's content
					// and writes the chosen path into each JTextField there, so the user only has
					// to confirm.
					Component[] components = cmdChoose.getParent().getParent().getComponents();
					for (Component x : components)
					{
						if (x instanceof JTextField)
						{
							JTextField input = (JTextField) x;
							input.setText(path);
							input.selectAll();
							input.requestFocus();
						}
					}
				}
			}
		});
		fileChoosePane.addComToModel(cmdChoose);
		fileChoosePane.newLine();
		fileChoosePane.addComToModel(new JLabel("或直接输入文件（需要是完整路径）"));

		// Returns the typed or chosen path, or null when the dialog is cancelled, in which case
		// nothing happens.
		String file = JOptionPane.showInputDialog(this, fileChoosePane.getSubPane(),
		        "导入", JOptionPane.QUESTION_MESSAGE);
		if (file == null)
			return;
		File fileObject = new File(file);
		if (fileObject.exists() && fileObject.isFile())
		{
			try
			{
				// The whole file is sent as the request body under the YEWU_JKGL catalog. On
				// success the returned value is shown as the count of imported records.
				ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_JKGL, ii, new FileInputStream(fileObject));
				if (SecureAccesser.isSuccess(ofs, this))
				{
					// Requeries with zt=0 so the rows just imported become visible.
					query(new QueryEvent("zt=0"));
					ZCFixPanel.showMessageDialog(this,"成功导入 " + ofs.getReturnedValue() + " 条记录");
				}
			}
			catch (FileNotFoundException e1)
			{
				// If the file disappears between the existence check and the open, only a stack
				// trace is printed.
				e1.printStackTrace();
			}
		}
		else
		{
			ZCFixPanel.showMessageDialog(this, "文件不存在");
		}
	}

	/* (non-Javadoc)
	 * @see com.ralvolor.wms.gui.VoucherPane#getDetailArgument(int)
	 */
	@Override
	protected Object getDetailArgument(int selectedRow)
	{
		// Wraps djbh in single quotes, so a djbh of A1 becomes 'A1'.
		StringBuffer selectedLists = new StringBuffer();
		String pzbh = (String) getValueAt(selectedRow, "djbh");
		selectedLists.append('\'').append(pzbh).append('\'');
		return selectedLists.toString();
	}

	// 发货单明细
	class Mx extends VoucherPane.VoucherDetailPane
	{
		Mx(boolean onInputPane)
		{
			super(new Object[] { "cpbh", "cpmc", "cpgg1", "cpgg3", "cpgg2", "jldw", "jzl",
			        "sl xqsl", "js", "chex", "ybzQhdz", "fbzl" }, "mar_fh_detl",
			        null);
			// Shows 20 rows and turns off column sorting.
			mainTable.setVisibleRowCount(20);
			mainTable.setOrderable(false);
		}

		protected void initColumnRender()
		{
			// 车号
			setColumnRenderer("chex", ObjectFactory.createDmMcRenderer("cpxx.jxh"));
		}
	}

	/**
	 * An edit pane whose data is the param Map. init loads that voucher's details, and save sends
	 * them back.
	 */
	class UPane extends EditPaneRoot
	{
		DetailPane dp;

		@Override
		protected Object getNewData()
		{
			// save puts the detail vector into this same map under "mx".
			return (Map) param;
		}

		protected void init(Object newData)
		{
			super.init(newData);
			Map old = (Map) newData;
			// dp must already be built by jbInit, since it is used here. It loads with the raw
			// djbh, not the quoted form from getDetailArgument.
			dp.loadData(old.get("djbh"));
		}

		@Override
		protected JPanel jbInit(AbstractButton cmdSave)
		{
			dp = KbDr.this.createDetailPane(true);
			return dp;
		}

		// 保存修改；param 为 Map，明细放入键 "mx"
		public boolean save(AbstractButton cmdSave)
		{
			// An empty vector stops the save with a message and returns false. The subclass panes
			// return every row, so there it is empty only when the table is.
			Vector<Map> detail = dp.constructedFromTable();
			if (detail.size() == 0)
			{
				ZCFixPanel.showMessageDialog(this, "没有修改任何记录行");
				return false;
			}

			Map d = (Map) getNewData();
			d.put("mx", detail);
			// After a successful request 2, the browsing detail pane is reloaded for the selected
			// row so that it shows the saved values. The success flag is returned either way.
			ObjectFromServlet ofs = KbDr.this.commitRequest(2, new Object[] { d });
			if (SecureAccesser.isSuccess(ofs, this))
			{
				KbDr.this.getMx().loadData(KbDr.this.getDetailArgument(KbDr.this.getSelectedRow()));
			}
			return ofs.isSuccess();
		}
	}

	@Override
    protected boolean passToDoFinishCheck(int row) {
		// Lists each detail part whose supplier link has 是否断点=2, or has 是否断点=1 with the remaining
		// stock below 断点库存. For example, ybzKcs 30 + dfqKcs 10 − sl 25 = 15, and 15 < 20 is
		// listed.
		String sqlLackProduct = "SELECT DISTINCT a.cpbh,b.是否断点,b.ybzKcs+b.dfqKcs-a.sl jcsl,b.断点库存\n" + 
				"FROM mar_fh_detl a JOIN 物料供应商关系 b ON a.cpbh=b.物料ID AND a.lpxx=b.供应商ID\n" + 
				"WHERE a.djbh=? AND (b.是否断点=2 OR (b.是否断点=1 AND b.ybzKcs+b.dfqKcs-a.sl<b.断点库存))";
		boolean ok = super.passToDoFinishCheck(row);
		// The stock check applies only when the base check passed and the status column is zt.
		// Subclasses switch the status column to another field.
		if (ok && statusFieldName == "zt") {
			List<List> result = ClientUtil.getSqlResult(sqlLackProduct, getValueAt(row, "djbh"));
			if (result.size() > 0) {
				StringBuffer msg = new StringBuffer();
				// Entries are joined with "；\n". Type "1" reports the balance against the
				// threshold, and any other type reports a forced breakpoint.
				for (List<String> rowData : result) {
					String cpbh = rowData.get(0);
					String ddlx = rowData.get(1);
					if (msg.length() > 0)
						msg.append("；\n");
					msg.append("零件 ").append(cpbh);
					if (ddlx.equals("1")) {
						msg.append(" 的结存数 ").append(rowData.get(2));
						msg.append(" 将少于自然断点设定的数量 ").append(rowData.get(3));
					} else {
						msg.append(" 已设置强制断点");
					}
				}
				msg.append("\n是否继续？");
				// If the user declines to continue, the finish check fails.
				boolean sure = ZCFixPanel.isSure(mainTable, msg.toString());
				if (!sure)
					ok = false;
			}
		}
		return ok;
	}

    /* (non-Javadoc)
     * @see com.solrinix.tools.tm.print.PrintJobExecutedOkCallback#printOk(com.solrinix.tools.tm.data.TicketModel)
     */
    @Override
    public void printOk(TicketModel tm) {
        // Acts on the selected row. On success the dycs text is raised by one, through
        // ClientUtil.intValue, and dysj takes the server's returned value; on failure that value
        // goes to stderr.
        int row = getSelectedRow();
        String djbh = getStringValueAt(row, "djbh");
        ObjectFromServlet ofs = SecureAccesser.commitRequest(getCatalog(), Constant.OPR_VOUCHER_PRINT_OK, new Object[]{getTableList(), djbh});
        if (ofs.isSuccess()) {
            setValueAt(Integer.toString(ClientUtil.intValue(getStringValueAt(row, "dycs"))+1), row, "dycs");
            setValueAt(ofs.getReturnedValue(), row, "dysj");
        } else {
            System.err.println(ofs.getReturnedValue());
        }
    }
}
