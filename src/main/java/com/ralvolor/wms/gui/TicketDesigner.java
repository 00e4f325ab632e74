/*
 * A ticket template designer window that serves as its own model accessor. Each list, open, save
 * and delete call sends one server request under catalog. On failure it stores the server's
 * message for getErrorMessage and returns null or false. showIt keeps at most one window through
 * singleInstance and reuses it only while it is showing.
 */
package com.ralvolor.wms.gui;

import com.ralvolor.wms.sys.data.Constant;
import com.ralvolor.wms.util.Catalog;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.design.data.PageData;
import com.solrinix.tools.tm.ModelAccess;
import com.solrinix.tools.tm.gui.CTMDesigner;

import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

public class TicketDesigner extends CTMDesigner implements ModelAccess
{
	private static TicketDesigner singleInstance;
	String errMsgLastAccess;
	int catalog = Catalog.YEWU_SYS;
	
	private TicketDesigner()
	{
		setName("TicketDesigner");
	}

	public static void showIt()
	{
		// A window that is absent or no longer showing is replaced by a new one rather than
		// reused.
		if (singleInstance == null || !singleInstance.isShowing())
		{
			singleInstance = new TicketDesigner();
			singleInstance.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		}
		// The designer is sized to cover the root frame's bounds each time it is shown.
		singleInstance.setBounds(JOptionPane.getRootFrame().getBounds());
		singleInstance.setVisible(true);
	}
	
	public void dispose()
	{
		super.dispose();
		// Clearing the singleton makes the next showIt build a fresh window.
		if (singleInstance != null)
			singleInstance = null;
		try
		{
			super.finalize();
		}
		catch (Throwable e)
		{
		}
	}
	
	protected ModelAccess getAccesser()
	{
		return this;
	}

	/**
	 * Returns null on failure, with the reason left in errMsgLastAccess.
	 */
	public Vector openTicketModelNames()
	{
		ObjectFromServlet ofs = SecureAccesser.commitRequest(catalog, Constant.GET_TICKET_MODEL_NAMES, null);
		if (ofs.isSuccess())
			return (Vector)ofs.getReturnedValue();
		else
			errMsgLastAccess = (String)ofs.getReturnedValue();
		return null;
	}

	public Vector openTicketModel(String modelName)
	{
		ObjectFromServlet ofs = SecureAccesser.commitRequest(catalog, Constant.GET_TICKET_MODEL_DATA,modelName);
		if (ofs.isSuccess())
			return (Vector)ofs.getReturnedValue();
		else
			errMsgLastAccess = (String)ofs.getReturnedValue();
		return null;
	}

	public boolean saveTicketModel(String modelName, Vector vodList,
			PageData pageData)
	{
		ObjectFromServlet ofs = SecureAccesser.commitRequest(catalog, Constant.SAVE_TICKET_MODEL_DATA, new Object[]{modelName, vodList, pageData});
		if (!ofs.isSuccess())
			errMsgLastAccess = (String)ofs.getReturnedValue();
		// The stored message only changes on failure, so after a success getErrorMessage may still
		// return an older error.
		return ofs.isSuccess();
	}

	public boolean deleteTicketModel(String modelName)
	{
		ObjectFromServlet ofs = SecureAccesser.commitRequest(catalog, Constant.DELETE_TICKET_MODEL, modelName);
		if (!ofs.isSuccess())
			errMsgLastAccess = (String)ofs.getReturnedValue();
		return ofs.isSuccess();
	}
	
	public String getErrorMessage()
	{
		return errMsgLastAccess;
	}
}
