/*
 * Counts kwjbxx slots with zsl 0 and suolx null or 0, giving one row per slot height kfwpgd,
 * labelled as empty slot totals.
 */
package com.ralvolor.wms.base.client;

import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.swing.ComboItem;

public class StorageType extends MainPaneRoot {

    public StorageType() {
        super(new Object[]{new ComboItem("count(kwbh)  sl", "空货位总数"), new ComboItem("kfwpgd", "货位高度")},
                " kwjbxx where  zsl =0 and (suolx is NULL or suolx =0)  group by kfwpgd ",
                new boolean[]{true, false, false, false}, "");
    }
}
