/*
 * Main pane listing sys_log rows, with the highest AutoID first. The ComboItem array from
 * SysPropertyImpl under SYS_TABLES is read twice, once for the czsjb column renderer and once for
 * the czsjb query combo. As a result, the shown and the searchable czsjb values come from the same
 * list.
 */
package com.ralvolor.wms.sys.client;

import com.ralvolor.wms.SysProperty;
import com.ralvolor.wms.gui.SysPropertyImpl;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.SearchCombox;
import com.solrinix.swing.ZCRenderer;
import com.solrinix.swing.query.QueryPane;

public final class Log extends MainPaneRoot {

    public Log() {
        super(new Object[] { new ComboItem("yhm", "操作用户"), "czsj",
                new ComboItem("czsjb", "操作模块"), 
                "czms",
                new ComboItem("djbh", "操作单据编号"), 
                new ComboItem("zy", "辅助参考信息") },
                "sys_log", new boolean[] { true, false, false, false,
                        false, true }, null);
        mainTable.setVisibleRowCount(30);
        orderFilter = "ORDER BY AutoID DESC";
    }

    protected void initColumnRender() {
        final ComboItem[] codeAndName = (ComboItem[]) SysPropertyImpl
                .getProperty(SysProperty.SYS_TABLES);
        // A czsjb cell holds a code that ZCRenderer shows using the code and name pairs from
        // SYS_TABLES.
        setColumnRenderer("czsjb", new ZCRenderer(codeAndName));
    }

    protected QueryPane getQueryPane() {
        final QueryPane qp = new QueryPane();
        qp.addQueryItem(createQueryItem("yhm", null, (byte) 0));
        qp.addQueryItem(createQueryItem("czms", ObjectFactory
                        .createSelection(getString("czms")), (byte) 0), true);

        final ComboItem[] codeAndName = (ComboItem[]) SysPropertyImpl
                .getProperty(SysProperty.SYS_TABLES);
        qp.addQueryItem(createQueryItem("czsjb",new SearchCombox(codeAndName), (byte) 0));
        // djbh and zy are added with flag 3 instead of 0, and zy also passes an extra 3. czms and
        // djbh go through the addQueryItem overload that takes true.
        qp.addQueryItem(createQueryItem("djbh", ObjectFactory.createDjbhInputField(null),(byte) 3), true);
        qp.addQueryItem(createQueryItem("zy", null, (byte) 3, 3));
        return qp;
    }



}
