/*
 * A DetailPane whose rows come from server request 110, sent with a djbh condition and the table
 * name given to the constructor. getQueryPane offers one djbh filter, and query turns that filter
 * into the request.
 */
package com.ralvolor.wms.cpgl.client;

import com.ralvolor.wms.util.Catalog;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.DetailPane;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryEvent;
import com.solrinix.swing.query.QueryItem;
import com.solrinix.swing.query.QueryPane;

import java.util.Vector;

import javax.swing.JTextField;

@SuppressWarnings({ "serial", "unchecked" })
public class Djmx extends DetailPane {
	
	private String tableName;
	
	public Djmx(Object[] dataDomain, String ceoType, boolean[] cmdShowList,String tableName) {
		super(dataDomain, ceoType, cmdShowList); 
		this.tableName=tableName;
	}
	
	// An empty filter becomes like '%%' to match every row. Otherwise only the text after the
	// first "djbh" is kept, e.g. "djbh like 'A%'" becomes " like 'A%'". Rows are reloaded only on
	// success; otherwise the table is left as it was.
	@Override
	public void query(QueryEvent e) {
		String filter = e.getFilter();
		if (filter == null || filter.length() == 0) {
			filter = "like '%%'";
		} else {
			// 取 djbh 之后的条件部分
			int place = filter.indexOf("djbh");
			filter = filter.substring(place+4);
		}
		ObjectFromServlet ofs = SecureAccesser.commitRequest(Catalog.YEWU_JKGL,110, new String[] { filter,tableName });
		if (ofs.isSuccess()) {
			loadDataToTable((Vector) ofs.getReturnedValue());
		}
	}
	
	// One preselected djbh item with both, right, equal and left like modes over a 30-column text
	// field.
	@Override
	protected QueryPane getQueryPane() {
		QueryPane qp = new QueryPane();
		QueryItem qi = createQueryItem("djbh", new FilterComp(
				new ComboItem[] { FilterComp.BOTH_LIKE,
						FilterComp.RIGHT_LIKE, FilterComp.EQUAL,
						FilterComp.LEFT_LIKE }, new JTextField(30)), (byte) 0,
				10);
		qi.setSelected(true);
		qp.addQueryItem(qi);

		return qp;
	}
}
