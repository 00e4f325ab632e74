/*
 * Edits and stores which serial port each entrance's fixed bar-code scanner uses, and opens those
 * scanners. init loads a Properties map from wmsCodeScanner.fig on first use, and every instance
 * and static method shares it; it maps entrance IDs to port names. The editing table has one row
 * per given entrance plus a hand-scanner row, and its port cells offer the serial ports that
 * javax.comm reports. save writes the table back into that map and the file. startCodeScanProcess
 * opens a scanner for each configured entrance and wraps the shared receiver in SimpleReceiver, so
 * each code arrives tagged with its entrance ID.
 */
package com.ralvolor.wms.gui;

import com.solrinix.frame.client.EditPaneRoot;
import com.solrinix.swing.OrderableTable;
import com.solrinix.swing.RWTableModel;

/**
 * 固定式条码扫描器并联使用时的相关配置
 */
public class FixedCodeScannerConfig extends EditPaneRoot
{
	/**
	 * Relative path, so the file is resolved against the current working directory.
	 */
	private static java.io.File configFile = new java.io.File("wmsCodeScanner.fig");
	/**
	 * Loaded lazily from the file and shared by every instance and static method; it holds the port
	 * entries, while scanners put here are kept in their own map.
	 */
	private static java.util.Properties config;
	private static final java.util.Map scanners = new java.util.HashMap();
	/**
	 * Two columns: entrance ID, then port name.
	 */
	private final RWTableModel tmConfiguration;
	private final OrderableTable tableConfiguration;
	
public FixedCodeScannerConfig(java.util.List availableEntrances)
{
	this.tmConfiguration = new RWTableModel(0, 2);
	this.tableConfiguration = new OrderableTable(this.tmConfiguration);
	if(config == null) init();
	java.util.Vector rows = new java.util.Vector(availableEntrances.size());
	for(int i=0; i<availableEntrances.size(); i++)
	{
		java.util.Vector one = new java.util.Vector(2);
		String entranceID = (String)availableEntrances.get(i);
		one.add(entranceID);
		// An entrance with no stored port shows an empty cell.
		one.add(config.get(entranceID));
		rows.add(one);
	}
	java.util.Vector one = new java.util.Vector(2);
	// The hand-scanner row always comes last and uses this fixed ID, which startCodeScanProcess
	// skips.
	String handScannerID = "手持扫描枪";
	one.add(handScannerID);
	one.add(config.getProperty(handScannerID));
	rows.add(one);
	this.tmConfiguration.setDataVector(rows);
	this.tmConfiguration.setCellEditable(1, true);

	java.util.Vector availablePorts = new java.util.Vector();
	java.util.Enumeration ports = javax.comm.CommPortIdentifier.getPortIdentifiers();
	while(ports.hasMoreElements())
	{
		javax.comm.CommPortIdentifier portId = (javax.comm.CommPortIdentifier)ports.nextElement();
		if(portId.getPortType() == javax.comm.CommPortIdentifier.PORT_SERIAL)
		{
			String port = portId.getName();
			// A port name that is reported more than once is listed once.
			if(availablePorts.indexOf(port) == -1)
				availablePorts.add(port);
		}
	}
	// The blank choice lets a user clear a port. It is saved as an empty string, which is shorter
	// than four characters, so startCodeScanProcess ignores it.
	if(availablePorts.size() > 0) availablePorts.add("");
	javax.swing.JComboBox cbPorts = new javax.swing.JComboBox(availablePorts);
	cbPorts.setRequestFocusEnabled(false);
	this.tableConfiguration.getColumnModel().getColumn(1).setCellEditor(new javax.swing.DefaultCellEditor(cbPorts));
}

private static final void init()
{
	config = new java.util.Properties();
	// With no file the map stays empty; at most the parent directory is created.
	if(!configFile.exists())
	{
		try
		{
			if(!configFile.getCanonicalFile().getParentFile().exists())
				createFilePath(configFile.getParentFile());
		}
		catch(java.io.IOException ex){System.err.println(ex);}
		return;
	}
		
	java.io.InputStream in = null;
	try
	{
		in = new java.io.FileInputStream(configFile);
		config.load(in);
	}
	catch(java.io.IOException ex)
	{
		ex.printStackTrace();
	}
	finally
	{
		if(in != null) try{in.close();}catch(java.io.IOException ex){}
	}
}
private static boolean createFilePath(java.io.File path)
{
	if(!path.exists()) path.mkdirs();
	return path.exists();
}
/**
 * 将表格中各入口对应的扫描枪端口保存到配置文件中。
 */
public boolean save(javax.swing.AbstractButton cmdSave)
{
	// Commits an edit still open in a cell, so its value is read below.
	this.tableConfiguration.endCellEditing();
	java.util.Properties fig = this.config;
	for(int i=this.tmConfiguration.getRowCount()-1; i>=0; i--)
	{
		Object port = this.tmConfiguration.getValueAt(i, 1);
		// A row without a port leaves any earlier entry unchanged. Entries for entrances that are
		// not in the table stay in the map and are written too.
		if(port != null)
			fig.put(this.tmConfiguration.getValueAt(i, 0), port);
	}
	java.io.OutputStream out = null;
	try
	{
		out = new java.io.FileOutputStream(configFile);
		fig.store(out, null);
		// Returns true once the file is written; an IOException is printed and the method returns
		// false.
		return true;
	}
	catch(java.io.IOException ex)
	{
		ex.printStackTrace();
	}
	finally
	{
		if(out != null) try{out.close();}catch(java.io.IOException ex){}
	}
	return false;
}
protected javax.swing.JPanel jbInit(javax.swing.AbstractButton cmdSave)
{
	javax.swing.JPanel f = new javax.swing.JPanel(new java.awt.BorderLayout());
	f.setBorder(javax.swing.BorderFactory.createCompoundBorder(
		javax.swing.BorderFactory.createEmptyBorder(20, 10, 20, 10)
		, javax.swing.BorderFactory.createRaisedBevelBorder()));
	f.add(new javax.swing.JLabel("更改后，需要重新登录才生效"), java.awt.BorderLayout.NORTH);

	f.add(this.tableConfiguration);
	this.tableConfiguration.setColWidth(new int[]{120, 70});
	this.tableConfiguration.setRowHeight(20);
	this.tableConfiguration.setFont(this.tableConfiguration.getFont().deriveFont(14.0f));
	java.awt.Dimension prefSize = this.tableConfiguration.getPreferredSize();
	// Keeps the table at least 50 pixels high even when it has few rows.
	if(prefSize.height < 50)
	{
		prefSize.height = 50;
		this.tableConfiguration.setPreferredSize(prefSize);
	}

	return f;
}
protected Object getNewData(){return null;}

public static com.solrinix.scanner.CodeScanner[] startCodeScanProcess(com.solrinix.scanner.SalverCodeReceiver receiver)
{
	if(config == null) init();
	java.util.List scannerInstrances = new java.util.ArrayList(4);
	java.util.Enumeration ports = config.keys();
	while(ports.hasMoreElements())
	{
		String entranceID = (String)ports.nextElement();
		if(entranceID.equals("手持扫描枪")) continue;
		String portID = config.getProperty(entranceID);
		// Ports under four characters, such as the blank choice, count as unset.
		if(portID.length() < 4) continue;

		try
		{
			// If a port fails to open, the catch below logs it and skips that entrance; the other
			// entrances still start.
			com.solrinix.scanner.CodeScanner scannerInstance = new com.solrinix.scanner.CodeScannerImpl(portID, new byte[]{0x03});
			scannerInstance.setCodeReceiver(new SimpleReceiver(receiver, entranceID));
			scannerInstrances.add(scannerInstance);
		}
		catch(java.lang.Exception ex){System.err.println(new StringBuffer("打开").append(entranceID).append("上的条码扫描枪连接端口").append(portID).append("时出现错误：").append(ex).toString());}
	}
	
	// The array is empty when no port is configured or none could be opened.
	return (com.solrinix.scanner.CodeScanner[])scannerInstrances.toArray(new com.solrinix.scanner.CodeScanner[scannerInstrances.size()]);
}
public static Object get(String id)
{
	if(config == null) init();
	Object port = config.get(id);
	// A scanner put here serves while the configuration still names its port; once the port is
	// changed or cleared, the port entry is returned again.
	com.solrinix.scanner.CodeScanner cs = (com.solrinix.scanner.CodeScanner)scanners.get(id);
	return cs != null && cs.getName().equals(port) ? cs : port;
}
public static void put(String id, com.solrinix.scanner.CodeScanner cs)
{
	if(config == null) init();
	scanners.put(id, cs);
}
static class SimpleReceiver implements com.solrinix.scanner.BarCodeReceiver
{
final private Object entranceID;
final private com.solrinix.scanner.SalverCodeReceiver multiReceveiver;
SimpleReceiver(com.solrinix.scanner.SalverCodeReceiver receiver, Object entranceID)
{
	this.entranceID = entranceID;
	this.multiReceveiver = receiver;
}
public void processCode(byte[] codeBuffer, int begin, int length)
{
	/*跳过开头的控制字符*/
	if(codeBuffer[begin] < 32)
	{
		begin++; length--;
	}

	// Only one leading byte below 32 is dropped. A one-byte code made of just such a byte leaves
	// length 0, and nothing is forwarded.
	if(length > 0)
		this.multiReceveiver.processCode(this.entranceID, codeBuffer, begin, length);
}
}
}
