/*
 * Extends the login window with an optional account selector and, after a successful login, builds
 * the main frame. The account list comes from the applet held in the callback client property, and
 * choosing an account rewrites the server root path into the servletRoot client property.
 * getPlatform unpacks the server's user and license, publishes settings as UIManager entries and
 * static fields, applies the saved look and feel, and returns a MainPlatform frame with
 * applet-supplied images and copy or export restrictions.
 */
package com.ralvolor.wms.gui;

import com.usun.frame.client.LocalSetting;
import com.usun.frame.client.LoginGUIRoot;
import com.ralvolor.wms.AppContext;
import com.ralvolor.wms.Entrance;
import com.ralvolor.wms.util.ClientUtil;
import com.solrinix.Lisence;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.swing.TableCellSearch;
import com.solrinix.swing.TextFieldGroup;
import com.solrinix.swing.ZCAction;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCFixPanel;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

public class LoginGUI extends LoginGUIRoot implements ItemListener {

    public LoginGUI() {
        this(false);
    }

    public LoginGUI(boolean closeable) {
        super(closeable);
    }

    /**
     * Adds nothing unless the login is hosted by an applet whose accountContexts parameter holds
     * semicolon-separated name=value pairs.
     */
    protected void insertComponentsBeforeUser(ZCFixPanel container) {
        Object loginApplet = getClientProperty("callback");
        if(loginApplet instanceof Applet) {
            String accountContexts = ((Applet)loginApplet).getParameter("accountContexts");
            if(accountContexts != null && accountContexts.length() > 0) {
                StringTokenizer st = new StringTokenizer(accountContexts, ";");
                if(st.countTokens() > 0) {
                    JLabel lbl = new JLabel("账    套(Z)");
                    container.addComToModel(lbl);
                    ZCComboBox cbAccountList = new ZCComboBox();
                    lbl.setDisplayedMnemonic(ZCAction.getMnemonic(lbl.getText()));
                    lbl.setLabelFor(cbAccountList);
                    while (st.hasMoreTokens()) {
                        String one = st.nextToken();
                        // Tokens without '=' are skipped; for main=Plant A the trimmed text before
                        // '=' and everything after it are passed to addItem.
                        int equalMarkIndex = one.indexOf('=');
                        if(equalMarkIndex >= 0) {
                            cbAccountList.addItem(one.substring(0, equalMarkIndex).trim(), one.substring(1 + equalMarkIndex));
                        }
                    }

                    String oldRoot = getServerRoot();
                    int j = oldRoot.indexOf('/', oldRoot.lastIndexOf("//") + 2);
                    String accountId = oldRoot.substring(j + 1, oldRoot.length() - 1);
                    cbAccountList.setSelectedItem(accountId);

                    // The listener is added after the preselection, so that initial selection does
                    // not reach itemStateChanged.
                    cbAccountList.addItemListener(this);
                    container.addComToModel(cbAccountList, 2, true);
                }
            }
        }
    }

    public void itemStateChanged(ItemEvent e) {
        // A selection change also fires a DESELECTED event for the old item, which is ignored
        // here.
        if(e.getStateChange() == ItemEvent.SELECTED) {
            String accountId = (String)e.getItem();

            String oldRoot = getServerRoot();
            int j = oldRoot.indexOf('/', oldRoot.lastIndexOf("//") + 2);
            String newRoot = new StringBuilder(String.valueOf(oldRoot.substring(0, j + 1))).append(accountId).append('/').toString();
            putClientProperty("servletRoot", newRoot);
        }
    }

    /**
     * 获取主窗体
     */
    protected Window getPlatform(Object objectReturnFromServlet) {
        // The response is a list with the user info at index 0 and the license at index 1, which
        // may be null.
        List retValue = (List)objectReturnFromServlet;

        UserInfoData uid = (UserInfoData)retValue.get(0);
        Lisence lis = (Lisence)retValue.get(1);
        String licenseUserInfo = "";
        String systemName;
        String accountBook = null;
        if(lis != null) {
            systemName = lis.getSysname();
            int indexSep = systemName.indexOf('-');
            // Only a '-' after the first character splits the name: WMS - Plant A gives system
            // name WMS and account book Plant A, which later goes into the frame title.
            if(indexSep > 0) {
                accountBook = systemName.substring(indexSep + 1).trim();
                UIManager.put("accountBook", accountBook);

                systemName = systemName.substring(0, indexSep).trim();
            }

            UIManager.put("systemName", systemName);
            UIManager.put("system.about", new StringBuilder(String.valueOf(lis.getSysname())).append("<BR> 本产品使用权归:").append(lis.getName()).append("<BR>授权号:").append(lis.getLisence()).append("<BR>示例企业<BR> 版权所有<BR>").toString());
            licenseUserInfo = new StringBuilder("合法使用单位：").append(lis.getLisence()).toString();
        } else {
            // Without a license, licenseUserInfo stays empty and no account book is set, so the
            // setTitle call below is skipped.
            systemName = "立库管理系统";
            UIManager.put("systemName", systemName);
            UIManager.put("system.about", new StringBuilder(String.valueOf(systemName)).append("<BR>示例企业<BR> 版权所有<BR>").toString());
        }

        /**存放用户信息对象*/
        UserInfoData.single = uid;
        // The user is published as a static field and to PurviewManager before the frame is
        // created.
        PurviewManager.setSingleInstance(uid);

        //	重新设置皮肤
        String userChoosedLookAndFeel = LocalSetting.getString(false, "options.laf");
        // The switch runs only when a look and feel is saved and differs by name from the current
        // one; a failure is printed and login continues with the current one.
        if(userChoosedLookAndFeel != null && !UIManager.getLookAndFeel().getName().equals(userChoosedLookAndFeel)) {
            try {
                for(javax.swing.UIManager.LookAndFeelInfo laf : UIManager.getInstalledLookAndFeels()) {
                    if(laf.getName().equals(userChoosedLookAndFeel)) {
                        UIManager.setLookAndFeel(laf.getClassName());
                        break;
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        setUI();

        String hiddenColumns = ClientUtil.getConfig("HiddenColumns");	//按帐套配置实现
        if(hiddenColumns != null && hiddenColumns.length() > 0) {
            List globalHidedColumnsHeaderValue = new ArrayList();
            // Column names are split on commas and whitespace, so a, b c yields three entries,
            // each stored as a char array.
            StringTokenizer st = new StringTokenizer(hiddenColumns,", \t\n\r");
            while (st.hasMoreTokens()) {
                String field = st.nextToken();
                globalHidedColumnsHeaderValue.add(field.toCharArray());
            }

            UIManager.put("globalHidedColumnsHeaderValue", globalHidedColumnsHeaderValue);
        }
        if("0".equals(ClientUtil.getConfig("ERP_inteface_mode"))) {
            List globalHidedColumnsIdentifier = new ArrayList(0);
            globalHidedColumnsIdentifier.add("erpdjbh".toCharArray());
            globalHidedColumnsIdentifier.add("erp_id".toCharArray());
            UIManager.put("globalHidedColumnsIdentifier", globalHidedColumnsIdentifier);
        }

        // If the config value is null, UIManager.put removes the key instead of storing null.
        UIManager.put("CellInventoryFields", ClientUtil.getConfig("CellInventoryFields"));
        SysPropertyImpl.reset();
        // setup available entrances
        String entrances = ClientUtil.getConfig("wmcsEntrances");
        if(entrances != null) {
            StringTokenizer st = new StringTokenizer(entrances, String.valueOf(','));
            // The array is sized by raw token count; a blank token such as the middle one in A, ,B
            // is skipped, leaving a null slot at the end, and i counts only filled slots.
            Entrance[] entrancesArray = new Entrance[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                String one = st.nextToken().trim();
                if(one.length() > 0) {
                    entrancesArray[(i++)] = new Entrance(one);
                }
            }
            // Entrances are installed only when at least one non-blank name was found.
            if(i > 0) {
                AppContext.installAvailableEntrances(entrancesArray);
            }
        }

        String fieldOnScreen = ClientUtil.getConfig("fieldOnScreen");
        // Missing or empty settings leave the existing static values of fieldOnScreen and
        // materialContentFormat untouched.
        if(fieldOnScreen != null && fieldOnScreen.length() > 0) {
            AppContext.fieldOnScreen = fieldOnScreen;
        }

        String format = ClientUtil.getConfig("materialContentFrmt");
        if(format != null && format.length() > 0) {
            MaterialComp.materialContentFormat = ClientUtil.intValue(format);
        }

        TableCellSearch.installActionMap(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));	//全局表格查询
        TextFieldGroup.bgColor = Color.yellow;

        UIManager.put("printOperator", uid.getXm());
        // The frame is created after the UIManager entries and static settings above, so anything
        // its construction reads from them is already set.
        JFrame f = new MainPlatform(licenseUserInfo);
        if(accountBook != null) {
            f.setTitle(new StringBuilder(String.valueOf(systemName)).append(" - ").append(accountBook).toString());
        }

        UIManager.put("OrderableTable.smartSort", Boolean.TRUE);

        {	// frame icon and background image
            Object loginApplet = getClientProperty("callback");
            if(loginApplet instanceof Applet) {
                Applet loadApplet = (Applet)loginApplet;
                URL codebase = null;
                try {
                    // Images are resolved against the server root, falling back to the applet's
                    // code base if that root is not a valid URL.
                    codebase = new URL(getServerRoot());
                } catch(MalformedURLException e) {
                    codebase = loadApplet.getCodeBase();
                }
                String imageFile = loadApplet.getParameter("frameIcon");
                if(imageFile != null) {
                    Image im = loadApplet.getImage(codebase, imageFile);
                    if(im != null) {
                        f.setIconImage(im);
                    }
                }

                imageFile = loadApplet.getParameter("backgroundImage");
                if(imageFile != null) {
                    Image im = loadApplet.getImage(codebase, imageFile);
                    // The cast holds because f was created as a MainPlatform.
                    if(im != null) {
                        ((MainPlatform)f).setDesktopBackgroundImage(im);
                    }
                }
            }
        }
        // This method only clears these static flags and never sets them back to true.
        if(!uid.existsUserPurview("TblEport")) {
            MainPaneRoot.HAS_EXPORT_RIGHT = false;
        }
        if(!uid.existsUserPurview("TblCopy")) {
            MainPaneRoot.HAS_COPY_RIGHT = false;
        }

        return f;
    }
}
