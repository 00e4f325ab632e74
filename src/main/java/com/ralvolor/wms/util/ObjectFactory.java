/*
 * Builds the Swing input fields, drop-downs and code-to-label table renderers used by the
 * warehouse client screens. Option lists come from SysPropertyImpl properties, ClientUtil
 * configuration and SQL, or fixed code tables, and each ZCComboBox wraps a ZCRenderer so one list
 * serves both display and input. Editable selection combos load common entries for an identifier
 * kept in the component's name, store newly typed entries through SecureAccesser, and reload when
 * that name changes (see changeIdOfSelectionCombox). Date helpers share one lazily created
 * formatter keyed by TYPE_BEGIN_DATE, bindComboCombo refills child combos when a parent selection
 * changes, and the quantity scale is read from configuration once and cached.
 */
package com.ralvolor.wms.util;

import com.usun.frame.data.Xzsrx;
import com.usun.swing.ValidPrimaryKeyDocument;
import com.ralvolor.wms.SysProperty;
import com.ralvolor.wms.gui.CaseConvertDocument;
import com.ralvolor.wms.gui.MaterialComp;
import com.ralvolor.wms.gui.StaffChooseComponent;
import com.ralvolor.wms.gui.SysPropertyImpl;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;
import com.solrinix.frame.client.MainPaneRoot;
import com.solrinix.purview.data.Purview;
import com.solrinix.purview.data.UserInfoData;
import com.solrinix.purview.util.PurviewManager;
import com.solrinix.swing.ComboItem;
import com.solrinix.swing.LimitedField;
import com.solrinix.swing.MultiComboBox;
import com.solrinix.swing.RangeIndxPane;
import com.solrinix.swing.SearchCombox;
import com.solrinix.swing.TextFocusGainedListener;
import com.solrinix.swing.ZCComboBox;
import com.solrinix.swing.ZCDateTextField;
import com.solrinix.swing.ZCDoubleTextField;
import com.solrinix.swing.ZCIntTextField;
import com.solrinix.swing.ZCRenderer;
import com.solrinix.swing.query.FilterComp;
import com.solrinix.swing.query.QueryPane;
import com.solrinix.util.ZCToolKits;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

public class ObjectFactory {

    /**
     * Cached decimal scale for quantity fields; -1 means not yet read, and createSlTextField fills
     * it on first use so later calls skip the configuration lookup.
     */
    private static int quantityScale = -1;

    /**
     * Labels come from getColor, which reads the P_SYS_COLOR rows rather than a fixed table.
     */
    public static ZCRenderer createColorRenderer() {
        return new ZCRenderer(getColor("fname2"));
    }

    /**
     * Builds the same three pallet codes as createTplxRenderer; createktpLx wraps this one in a
     * drop-down.
     */
    public static ZCRenderer createktplx() {
        return new ZCRenderer(new ComboItem[]{new ComboItem("1", "小托盘"), new ComboItem("0", "空胶箱"), new ComboItem("2", "大托盘")});
    }

    public static ZCRenderer createTplxRenderer() {
        return new ZCRenderer(new ComboItem[]{new ComboItem("1", "小托盘"), new ComboItem("0", "空胶箱"), new ComboItem("2", "大托盘")});
    }

    public static ZCComboBox createktpLx() {
        return new ZCComboBox(createktplx());
    }

    public static JTextField createPalletNoInput() {
        // Up to 12 characters from uppercase letters, digits, hyphen and dot; the document also
        // receives 12 and TRUE.
        final String regex = "[A-Z0-9\\-\\.]{1,12}";
        JTextField ret = new JTextField(new CaseConvertDocument(regex, 12, Boolean.TRUE), null, 12);
        // Input methods are turned off so keystrokes reach the document directly instead of
        // passing through a composition window.
        ret.enableInputMethods(false);
        return ret;
    }

    /**
     * Query filter that offers left-like and equal matching over the ASCII input below.
     */
    public static Component createPalletQueryComp() {
        return new FilterComp(new ComboItem[]{FilterComp.LEFT_LIKE, FilterComp.EQUAL}, createAsciiInput());
    }

    public static JTextField createAsciiInput() {
        // Accepts any run of word characters, commas, hyphens, percent signs and square brackets,
        // including an empty one.
        final String regex = "[\\w,\\-%\\[\\]]*";
        JTextField ret = new JTextField(new CaseConvertDocument(regex, 99, Boolean.TRUE), null, 12);
        ret.enableInputMethods(false);
        return ret;
    }

    public static JInternalFrame createInternalFrame(String title) {
        // The four flags make the frame resizable, closable, maximizable and iconifiable; pack
        // sizes it before the caller adds content.
        final JInternalFrame f = new JInternalFrame(title, true, true, true, true);
        f.pack();
        return f;
    }

    public static ZCDateTextField createExpiryDate(){
        ZCDateTextField input = new ZCDateTextField(10);
        // Rejects an expiry date that is not later than today by showing a tip window and pulling
        // focus back to the field.
        input.addFocusListener(new FocusAdapter() {
        	// The tip shown after the last rejected value; it is kept so the next focus loss can
        	// dispose of it before checking again.
        	Window tipWindow;
        	public void focusLost(FocusEvent e) {
        		if(tipWindow != null){
        			tipWindow.dispose();
        			tipWindow = null;
        		}
        		// Temporary focus losses, such as switching windows, are skipped so the check only
        		// runs when the user really leaves the field.
        		if(!e.isTemporary()) {
        			ZCDateTextField input = (ZCDateTextField)e.getComponent();
        			String v = input.getText();
        			String today = ObjectFactory.getToday();
        			// Compares the texts as strings, so the order follows the characters of the
        			// two formatted dates; an empty field passes.
        			if(v.length() > 0 && v.compareTo(today) <= 0){
        				String tip = "<html><font color=red>输入的日期 "
        					+ v + " 必须晚于当前日期 " + today;
        				// requestFocus after showing the tip keeps the user in the field until a
        				// later date is entered or the field is cleared.
        				tipWindow = ClientUtil.showMessageWindow(input, tip);
    					input.requestFocus();
        			}
        		}
        	}
        }
        );
        return input;
    }

	/**
	 * 创建是否流转下拉框
	 * @return
	 */
	public static JComboBox createSflzComBox() {
		return createDmMcComboBox("SFLZ");
	}

	/**
	 * 获取一个渲染器, 用于显示入库的码托分配规则
	 */
	public static ZCRenderer createStackRuleRenderer() {
    	return new ZCRenderer((ComboItem[])SysPropertyImpl.getProperty(
    			SysProperty.P_STACK_RULE));
	}

    /** Shows a process ID by its name, from the P_PROCESS_IDS property. */
    public static ZCRenderer createProcessIdsRenderer() {
        return new ZCRenderer((ComboItem[]) SysPropertyImpl.getProperty(SysProperty.P_PROCESS_IDS));
    }

    /** Drop-down of the process IDs; the selected id is the field value. */
    public static ZCComboBox createProcessIdsInputComponent() {
        return new ZCComboBox(createProcessIdsRenderer());
    }

    /** Shows a pallet TypeID by its TypeName, from the P_PALLET_TYPES property (table PalletType). */
    public static ZCRenderer createPalletTypeRenderer() {
        return new ZCRenderer((ComboItem[]) SysPropertyImpl.getProperty(SysProperty.P_PALLET_TYPES));
    }

    /** Drop-down of the pallet types; the selected TypeID is the field value. */
    public static ZCComboBox createPalletTypeInput() {
        return new ZCComboBox(createPalletTypeRenderer());
    }

    public static ZCComboBox createColor() {
        return new ZCComboBox(createColorRenderer());
    }

    /**
     * Each row of the P_SYS_COLOR vector becomes one item whose first column is the id and second
     * the label; a null property returns null.
     */
    public static ComboItem[] getColor(String name) {
        Object mpAllDmMc = SysPropertyImpl.getPropertyColor(SysProperty.P_SYS_COLOR);
        if (mpAllDmMc == null) {
            return null;
        }
        // The cast assumes the property is a Vector of row Vectors.
        Vector ks = (Vector) mpAllDmMc;
        ComboItem[] cacheIDs = new ComboItem[ks.size()];
        {
            if (ks.size() > 0) {
                for (int i = 0; i < ks.size(); i++) {
                    Vector bs = (Vector) ks.get(i);
                    for (int j = 0; j < bs.size(); j++) {
                        {
                            // Every pass of the inner loop writes the same item from columns 0 and
                            // 1, so a row needs at least two columns.
                            cacheIDs[i] = new ComboItem(bs.get(0), bs.get(1));
                        }
                    }
                }
            }
        }
        if (mpAllDmMc == null) {
            return null;
        }
        return cacheIDs;
    }

    public static ZCRenderer createagviscallmes() {
        // Fixed two-entry renderer mapping 0 and 1 to its two labels.
        return new ZCRenderer(new ComboItem[]{new ComboItem("0", "否"), new ComboItem("1", "是")});
    }

    public static ZCRenderer createAgviscallmesRenderer() {
        return new ZCRenderer(getDmMc("iscallmes"));
    }

    public static ZCComboBox createAgviscallmes() {
        return new ZCComboBox(createAgviscallmesRenderer());
    }

    public static ZCRenderer createAgvstatusRenderer() {
        return new ZCRenderer(getDmMc("jobstatus"));
    }

    public static ZCComboBox createAgvstatus() {
        return new ZCComboBox(createAgvstatusRenderer());
    }

    public static ZCRenderer creatergvno() {
        return new ZCRenderer(new ComboItem[]{new ComboItem("1", "一号线"), new ComboItem("2", "二号线"), new ComboItem("3", "三号线")});
    }

    public static ZCComboBox creatergvnos() {
        return new ZCComboBox(creatergvno());
    }

    public static ZCRenderer createagvstatus() {
        // Several labels start with HTML body colours so the renderer paints a coloured cell for
        // in-progress and finished states.
        return new ZCRenderer(new ComboItem[]{new ComboItem("0", "已生成"), new ComboItem("1", "已下发"), new ComboItem("2", "<html><body bgcolor=yellow>执行中"), new ComboItem("3", "<html><body bgcolor=green>已完成")});
    }

    public static ZCRenderer createAgvtypeRenderer() {
        return new ZCRenderer(getDmMc("jobtype"));
    }

    public static ZCComboBox createAgvtype() {
        return new ZCComboBox(createAgvtypeRenderer());
    }

    public static ZCRenderer createagvtype() {
        return new ZCRenderer(new ComboItem[]{new ComboItem("0", "入库"), new ComboItem("1", "出库"), new ComboItem("2", "<html><body bgcolor=red>错误")});
    }

    public static JTextComponent createAgvplateno() {
        return new JTextField(20);
    }

    /**
     * Copies a two-dimensional array row by row into nested Vectors, keeping order; an empty array
     * yields an empty Vector.
     */
    public static Vector toVector(Object[][] arrObj) {
        Vector<Vector<Object>> vec2Obj = new Vector<Vector<Object>>();
        for (Object[] arr1Obj : arrObj) {
            Vector vec1Obj = new Vector<Object>();
            for (Object obj : arr1Obj) {
                vec1Obj.add(obj);
            }
            vec2Obj.add(vec1Obj);
        }
        return vec2Obj;
    }

    public static Vector getItems(String table, String column, String where) {
        // Builds SELECT column FROM table WHERE where; the WHERE keyword is always appended, so
        // callers must pass a non-empty condition.
        StringBuffer sql = new StringBuffer("SELECT ").append(column);
        sql.append(" FROM ").append(table).append(" WHERE ").append(where);
        return ClientUtil.getSqlResult(sql.toString());
    }

    public static ZCDateTextField createDateField() {
        final ZCDateTextField field = new ZCDateTextField(12);
        // Prefilled with the current client date.
        field.setDate(new Date());
        return field;
    }

    /**
     * Operator field shows the logged-in user's name, read-only, by reusing createYhmField.
     */
    public static JTextField createCzrField() {
        return ObjectFactory.createYhmField();
    }

    public static JTextField createJsField() {
        return new ZCDoubleTextField(0, Float.MAX_VALUE, 0, 10);
    }

    public static RangeIndxPane createDateRange() {
        // With CALL_TIME the range starts today.
        return createDateRange(TYPE_BEGIN_DATE.CALL_TIME);
    }

    /**
     * Builds a two-field date range whose begin field gets the text of getDayString for the chosen
     * type and whose end field is left blank.
     */
    public static RangeIndxPane createDateRange(TYPE_BEGIN_DATE typeForBeginDate) {
        ZCDateTextField beginDate = new ZCDateTextField();
        ZCDateTextField endDate = new ZCDateTextField();
        RangeIndxPane ripDate = new RangeIndxPane(new JTextField[]{beginDate, endDate});
        ripDate.setOperation(">=");
        beginDate.setText(getDayString(typeForBeginDate));

        return ripDate;
    }

    public static RangeIndxPane getDefaultRangeDate() {
        // Begin date is the same day of the previous month, e.g. 31 March becomes 28 or 29
        // February because Calendar clamps the day.
        return createDateRange(TYPE_BEGIN_DATE.THIS_DAY_OF_LAST_MONTH);
    }

    public static RangeIndxPane getOneWeekRangeDate() {
        // Begin date is seven days before today.
        return createDateRange(TYPE_BEGIN_DATE.THIS_DAY_OF_LAST_WEEK);
    }

    public static RangeIndxPane getDefaultRangeTime() {
        GregorianCalendar gc = new GregorianCalendar();
        // Both fields use the long pattern and are one column wider than its length so the whole
        // value fits.
        ZCDateTextField beginDate = new ZCDateTextField(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT.length()+1);
        ZCDateTextField endDate = new ZCDateTextField(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT.length()+1);
        beginDate.setDatePattern(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT);
        endDate.setDatePattern(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT);
        RangeIndxPane ripDate = new RangeIndxPane(new JTextField[]{beginDate, endDate});
        ripDate.setOperation(">=");
        // Begin time is one hour before now; the end field stays empty.
        gc.add(Calendar.HOUR, -1);
        beginDate.setDate(gc.getTime());
        return ripDate;
    }

    public static RangeIndxPane getDefaultRangeTime(int hourBefore){
        GregorianCalendar gc = new GregorianCalendar();
        ZCDateTextField beginDate = new ZCDateTextField(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT.length() + 1);
        ZCDateTextField endDate = new ZCDateTextField(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT.length() + 1);
        beginDate.setDatePattern(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT);
        endDate.setDatePattern(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT);
        RangeIndxPane ripDate = new RangeIndxPane(new JTextField[]{beginDate, endDate});
        ripDate.setOperation(">=");
        // Moves the begin time back by hourBefore hours; a negative argument moves it forward.
        gc.add(Calendar.HOUR, - hourBefore);
        beginDate.setDate(gc.getTime());
        return ripDate;
    }

    /**
     * Prefills the begin time with the start of the current work shift, switching at 08:00 and
     * 20:00.
     */
    public static Component getWorkRangeTime(){
        GregorianCalendar gc = new GregorianCalendar();
        ZCDateTextField beginDate = new ZCDateTextField(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT.length() + 1);
        ZCDateTextField endDate = new ZCDateTextField(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT.length() + 1);
        beginDate.setDatePattern(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT);
        endDate.setDatePattern(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT);
        RangeIndxPane ripDate = new RangeIndxPane(new JTextField[]{beginDate, endDate});
        ripDate.setOperation(">=");
        // Traces: 07:30 gives yesterday 20:00; 14:00 gives today 08:00; 22:15 gives today 20:00,
        // since 21 to 23 fall outside 9 to 20.
        int hour = gc.get(Calendar.HOUR_OF_DAY); 
        if (hour < 9) //当前时间在9点前, 从前一天晚上8:00开始计时
            gc.add(Calendar.DAY_OF_MONTH, -1);
        // Minutes and seconds are zeroed after the hour so the begin time sits exactly on the
        // shift boundary.
        gc.set(GregorianCalendar.HOUR_OF_DAY, (hour <= 20 && hour >= 9) ? 8 : 20);
        gc.set(GregorianCalendar.MINUTE, 0);
        gc.set(GregorianCalendar.SECOND, 0);
        beginDate.setDate(gc.getTime());
        return ripDate;
    }

    public static ZCRenderer createRkztRenderer() {
        // The status codes come from the code table under identifier CRKDZT.
        return createDmMcRenderer("CRKDZT");
    }
    public static ZCRenderer createczlxRenderer() {
        return createDmMcRenderer("SDCZLX");
        
    }
    public static ZCComboBox createRkztComboBox() {
        return new ZCComboBox(createRkztRenderer());
    }

    public static ZCRenderer createEASckdmRenderer() {
        return createDmMcRenderer("EASCRKDM");
    }

    public static ZCComboBox createEASckdmComboBox() {
        return new ZCComboBox(createEASckdmRenderer());
    }

    public static ZCRenderer createWzlbRenderer() {
        // Unfiltered material-type list from P_WZLB.
        return new ZCRenderer((ComboItem[]) SysPropertyImpl.getProperty(SysProperty.P_WZLB));
    }

    public static ZCRenderer createWzlbRenderer(String filter) {
        return new ZCRenderer((ComboItem[]) SysPropertyImpl.getProperty(SysProperty.P_WZLB, filter));
    }

    public static ZCComboBox createWzlbComboBox() {
        // Filtered to the material types the current user may see, matched on the dm column.
        return new ZCComboBox(createWzlbRenderer(ClientUtil.getMaterialTypeFilterOfMe("dm")));
    }

    public static MultiComboBox createWzlbMultiComboBox(String title, boolean filterOfMe) {
        // When filterOfMe is false the filter is null and the full material-type list is offered.
        String filter = filterOfMe ? ClientUtil.getMaterialTypeFilterOfMe("dm") : null;
        return new MultiComboBox(title, (ComboItem[]) SysPropertyImpl.getProperty(SysProperty.P_WZLB, filter));
    }

    public static ZCRenderer createZlztRenderer() {
        return new ZCRenderer(getDmMc("ZL"));
    }

    public static ZCComboBox createZlztComboBox() {
        return new ZCComboBox(createZlztRenderer());
    }

    /**
     * Generic renderer for any code table identifier; see getDmMc for the lookup rules.
     */
    public static ZCRenderer createDmMcRenderer(String sbm) {
        return new ZCRenderer(getDmMc(sbm));
    }

    public static ZCRenderer createGdRenderer(String sbm) {
        // Lists the distinct bz values of ckd rows with zt 0; the sbm argument does not take part
        // in the query.
        Vector<Vector> gds = (Vector<Vector>) ClientUtil.getSqlResult("select distinct bz from ckd  where zt=0");
        ComboItem[] items = new ComboItem[gds.size()];
        for (int i = 0; i < gds.size(); i++) {
            Vector one = gds.get(i);
            // The single column serves as both id and label.
            items[i] = new ComboItem(one.get(0), one.get(0));
        }
        return new ZCRenderer(items);
    }

    public static ZCComboBox createDmMcComboBox(String sbm) {
        return new ZCComboBox(new ZCRenderer(getDmMc(sbm)));
    }

    /**
     * Looks up the P_DM_MC map by upper-cased identifier, so "jobstatus" reads the "JOBSTATUS"
     * entry; an unknown key or a missing map yields null.
     */
    public static ComboItem[] getDmMc(String sbm) {
        Map mpAllDmMc = (Map) SysPropertyImpl.getProperty(SysProperty.P_DM_MC);
        if (mpAllDmMc == null) {
            return null;
        }
        return (ComboItem[]) mpAllDmMc.get(sbm.toUpperCase());
    }

    public static ZCRenderer createSfkyRenderer() {
        // Starts from the toolkit's renderer and centres the text.
        ZCRenderer rdr = ZCToolKits.createSfkyRenderer();
        rdr.setHorizontalAlignment(SwingConstants.CENTER);
        return rdr;
    }

    public static ZCComboBox createSfkyComBox() {
        return new ZCComboBox(createSfkyRenderer());
    }

    public static JComboBox createGhsComp(String name) {
        // Editable common-entry drop-down keyed by the given identifier; see
        // createSelection(String).
        return createSelection(name);
    }

    public static ZCRenderer createZtRenderer() {
        // Codes 3 to 6 paint red, 1 and 7 yellow and 2 green through HTML body colours; codes 5
        // and 6 share the same label.
        return new ZCRenderer(new ComboItem[]{new ComboItem("0", "就绪"), new ComboItem("1", "<html><body bgcolor=yellow>执行中"),
                    new ComboItem("2", "<html><body bgcolor=green>完成"), new ComboItem("3", "<html><body bgcolor=red>满入"),
                    new ComboItem("4", "<html><body bgcolor=red>空出"), new ComboItem("5", "<html><body bgcolor=red>WCS作废"),
                    new ComboItem("6", "<html><body bgcolor=red>WCS作废"),
                    new ComboItem("7", "<html><body bgcolor=yellow>堆垛机放货完成")});
    }

    public static ZCRenderer createRGVZtRenderer() {
        // Code 9 renders red while the three completion and feedback codes render green.
        return new ZCRenderer(new ComboItem[]{new ComboItem("0", "就绪"), new ComboItem("1", "<html><body bgcolor=yellow>执行中"),
                    new ComboItem("2", "<html><body bgcolor=green>自动完成"), new ComboItem("3", "<html><body bgcolor=green>手动完成"),
                    new ComboItem("4", "<html><body bgcolor=green>反馈MES成功"),new ComboItem("5", "未提交MES"), 
                    new ComboItem("9", "<html><body bgcolor=red>手动删除") 
                    });
    }

    public static ZCRenderer createmesshqrRenderer() {
        return new ZCRenderer(new ComboItem[]{new ComboItem("0", "等待确认"), new ComboItem("1", "<html><body bgcolor=green>配送中"),
                    new ComboItem("2", "<html><body bgcolor=green>MES确认收货"), new ComboItem("4", "<html><body bgcolor=green>拣选出库确认")});
    }
    
    public static ZCRenderer createLxRenderer() {
        // Two-digit codes; only the listed values have labels.
        return new ZCRenderer(new ComboItem[]{new ComboItem("01", "自动入库"),new ComboItem("02", "其它入库"),
                                                    new ComboItem("04", "合格品退库"), new ComboItem("10", "物料分拣配送"),
                                                    new ComboItem("12", "散件领用"), new ComboItem("13", "物料退供应商"),
                                                    new ComboItem("14", "物料搬运出库"), new ComboItem("15", "其它出库") });
    }
    
    public static ZCRenderer createMesshztRenderer() {
        return new ZCRenderer(new ComboItem[]{new ComboItem("0", "等待反馈"),new ComboItem("1", "反馈成功"),
                                                new ComboItem("2", "反馈失败"), });
    }
    
    public static ZCRenderer createQZRenderer() {
        return new ZCRenderer(new ComboItem[]{new ComboItem("S", "<html><body bgcolor=green>ERP过账成功"),new ComboItem("E", "<html><body bgcolor=red>ERP过账失败"),
                 new ComboItem("Y", "<html><body bgcolor=green>ERP已交接"),new ComboItem("W", "<html><body bgcolor=green>ERP未交接")
        });
    }
    public static ZCRenderer createDjztRenderer() {
        // The empty string is itself a code here, so a blank state renders with a label instead of
        // staying blank.
        return new ZCRenderer(new ComboItem[]{new ComboItem("", "无异常"),new ComboItem("1", "<html><body bgcolor=red>反馈SAP失败"),
                new ComboItem("2", "反馈SAP成功")         
        });
    }

    public static ZCComboBox createQZComBox() {
        return new ZCComboBox(createQZRenderer());
    }
    public static ZCRenderer createYHRenderer() {
        return new ZCRenderer(new ComboItem[]{new ComboItem("123", "<html>张三"),new ComboItem("E", "<html><body bgcolor=red>过账失败")
        });
    }
        public static ZCComboBox createYHComBox() {
        return new ZCComboBox(createYHRenderer());
    }

    public static ZCComboBox createZtComBox() {
        return new ZCComboBox(ObjectFactory.createZtRenderer());
    }

    public static JComboBox createrkckComBox() {
        // Warehouses are filtered to the ones the user is authorized for, matched on the dm
        // column.
        String filter = ClientUtil.appendBgckFilter("", "dm");
        ComboItem[] cks = (ComboItem[]) SysPropertyImpl.getProperty(SysProperty.P_RKCK, filter);
        ZCComboBox cbCk = new ZCComboBox(cks);
        // With one or no authorized warehouse the choice is fixed, so the box is disabled.
        cbCk.setEnabled(cbCk.getItemCount() > 1);
        return cbCk;
    }

    /**
     * Return true only when the authorized material type count is more than
     * one.
     */
    public static boolean hasMoreThenOneAuthorizedMaterialType() {
        // A non-empty filter whose first comma sits at index 1 answers false without reading the
        // property list.
        String filter = ClientUtil.getMaterialTypeFilterOfMe("dm");
        if (filter != null && filter.length() > 0 && filter.indexOf(',') == 1) // only one
        {
            return false;
        }
        ComboItem[] cks = (ComboItem[]) SysPropertyImpl.getProperty(SysProperty.P_WZLB, filter);
        // Otherwise the filtered P_WZLB list decides; a null list from the property would throw
        // here.
        if (cks.length > 1) {
            return true;
        }
        return false;
    }

    /**
     * Return true only when the authorized stock count is more than one.
     */
    public static boolean hasMoreThenOneAuthorizedStock() {
        // Same test as for material types, applied to the authorized warehouse list from P_RKCK.
        String filter = ClientUtil.appendBgckFilter("", "dm");
        if (filter != null && filter.length() > 0 && filter.indexOf(',') == 1) // only one
        {
            return false;
        }
        ComboItem[] cks = (ComboItem[]) SysPropertyImpl.getProperty(SysProperty.P_RKCK, filter);
        if (cks.length > 1) {
            return true;
        }
        return false;
    }

    public static MultiComboBox createCkMultiComboBox(String title, boolean sqck) {
        // sqck true limits the list to authorized warehouses; false passes an empty filter.
        String filter = sqck ? ClientUtil.appendBgckFilter("", "dm") : "";
        ComboItem[] cks = (ComboItem[]) SysPropertyImpl.getProperty(SysProperty.P_RKCK, filter);
        MultiComboBox cb = new MultiComboBox(title, cks);
        // The id of the single item is cast to String before it is handed to the multi-select box.
        if (cks.length == 1) {//only authorized one, select it automatically
        	cb.setSelectedItemsFromList((String) cks[0].getId());
        }
        return cb;
    }

    /**
     * 入库仓库的 Renderer, id 为仓库编码
     */
    public static ZCRenderer createrkckRenderer() {
        return new ZCRenderer((ComboItem[]) SysPropertyImpl.getProperty(SysProperty.P_RKCK));
    }

    /**
     * 创建可输入的下拉框，列出识别码 sbm 对应的常用项；新输入的内容会插入列表并提交保存。
     */
    public static JComboBox createSelection(String sbm) {
        // All stored common entries come back as items whose id is the identifier and whose name
        // is the entry text.
        ComboItem[] store = (ComboItem[]) SysPropertyImpl.getProperty(SysProperty.P_XLXX);
        boolean contains = false;
        Map out = new HashMap();
        Vector xx = new Vector();
        if (store != null) {
            for (ComboItem one : store) {
                if (one.getId().equals(sbm)) {
                    contains = true;
                    xx.add(one.getName());
                }
            }
        }
        // The map always gets an entry for sbm, empty when nothing matched, so the later get never
        // returns null.
        if (!contains) {
            out.put(sbm, new Vector(1));
        } else {
            out.put(sbm, xx);
        }

        // With no store at all an empty list is used.
        Vector items = store != null ? (Vector) out.get(sbm)
                : new Vector(1);
        JComboBox ret = new JComboBox(
                new DefaultComboBoxModel(items));
        ret.setName(sbm);
        ret.setEditable(true);
        // Starts with nothing selected so the first real selection raises a SELECTED item event.
        ret.setSelectedIndex(-1);
        // One listener instance serves both events so its modelChanging flag can block item events
        // caused by its own model swap.
        SelectionComboBoxChangeLnr lnr = new SelectionComboBoxChangeLnr();
        ret.addItemListener(lnr);
        // Changing the component name switches it to another identifier; changeIdOfSelectionCombox
        // does this.
        ret.addPropertyChangeListener("name", lnr);
        return ret;
    }

    /**
     * Listener for createSelection(String): appends typed entries to the list and reloads the list
     * when the identifier changes.
     */
    private static class SelectionComboBoxChangeLnr implements ItemListener, PropertyChangeListener {

        /**
         * Set while propertyChange replaces the model so the resulting item events are ignored.
         */
        private boolean modelChanging = false;

        public void itemStateChanged(ItemEvent e) {
            // Only selections count; the DESELECTED event for the previous value is skipped.
            if (modelChanging || e.getStateChange() != ItemEvent.SELECTED) {
                return;
            }

            JComboBox cb = (JComboBox) e.getSource();
            String sbm = cb.getName();
            // The identifier comes from the component name; without one there is nowhere to store
            // an entry.
            if ("".equals(sbm) || sbm == null) {
                return;
            }
            DefaultComboBoxModel model = (DefaultComboBoxModel) cb.getModel();
            String selected = (String) e.getItem();
            if (selected == null || selected.trim().length() <= 0) {
                return;
            }
            // A value already in the list is just a selection; only a new text is inserted at the
            // top and possibly stored.
            if (model.getIndexOf(selected) < 0) {
                cb.insertItemAt(selected, 0);
                // A client property persistentStoreNew set to FALSE keeps new texts local to this
                // box.
                if (Boolean.FALSE.equals(cb.getClientProperty("persistentStoreNew"))) {
                    return;
                }
                // Boxes placed inside a QueryPane never store what is typed as a search value.
                if (SwingUtilities.getAncestorOfClass(QueryPane.class, cb) != null) {
                    return;
                }
                // 提交新输入的常用项
                Xzsrx d = new Xzsrx();
                d.sbm = sbm;
                d.xx = selected;
                // Sends the new Xzsrx record to the SQL service; the result is not checked here.
                SecureAccesser.commitRequest(MainPaneRoot.SQL_SERVICE, 10, new Object[]{new Integer(1), d}, false);
            }
        }

        public void propertyChange(PropertyChangeEvent evt) {
            // The new name is the new identifier; empty or null leaves the current list in place.
            String sbm = (String) evt.getNewValue();
            if ("".equals(sbm) || sbm == null) {
                return;
            }
            // Rebuilds the list from P_XLXX the same way createSelection(String) does.
            ComboItem[] store = (ComboItem[]) SysPropertyImpl.getProperty(SysProperty.P_XLXX);
            Vector items = new Vector(1);
            if (store != null) {
                for (ComboItem one : store) {
                    if (one.getId().equals(sbm)) {
                        items.add(one.getName());
                    }
                }
            }

            // The finally block clears the flag even if setting the model fails, so later
            // selections are handled again.
            try {
                modelChanging = true;
                JComboBox cb = (JComboBox) evt.getSource();
                cb.setModel(new DefaultComboBoxModel(items));
                // Clears the selection so the old text does not remain in the editor after the
                // list changes.
                cb.setSelectedIndex(-1);
            } finally {
                modelChanging = false;
            }
        }
    }

    /**
     * Builds a searchable drop-down of stored entries for sbm; with autoRecord the box also stores
     * newly typed entries through SearchComboxChangeLnr.
     */
    public static JComboBox createSelection(final String sbm, boolean autoRecord) {
    	ComboItem[] store = (ComboItem[])SysPropertyImpl.getProperty(
    			SysProperty.P_XLXX, "sbm='" + sbm + "'");
    	final SearchCombox ret = createSelection(store);
    	// Without autoRecord the box only offers the stored entries and does not keep the
    	// identifier in its name.
    	if(autoRecord){
        	ret.setName(sbm); //记录当前对象的id至name值中，供更改选项内容后更新使用
        	ret.setAcceptNew(true);
    		SearchComboxChangeLnr lnr = new SearchComboxChangeLnr();
    		ret.addItemListener(lnr);
        	//更改name(即id)后重新加载选项列表
        	ret.addPropertyChangeListener("name", lnr);
    	}
    	return ret;
    }

	/**
	 * Wraps the items in a SearchCombox that searches by id or by label, selects by label, and
	 * reports the label of the selection.
	 */
	public static SearchCombox createSelection(ComboItem[] choice) {
    	// A null array gives an empty list rather than failing.
    	Vector items = choice != null ? new Vector(Arrays.asList(choice))
    			: new Vector(1);
		SearchCombox ret = new SearchCombox(items){
			public void setItems(Vector items) {
				setModel(new DefaultComboBoxModel(items));
			}
			public void setItems(ComboItem[] items) {
				setModel(new DefaultComboBoxModel(items));
			}
			// Builds the popup list for the typed keyword, choosing whether ids or labels are
			// compared and whether case matters.
			public Vector getListItems(boolean searchByKey, String intialText, int modifiers){
                Vector temp = new Vector();
                int type = convertToMatchType(modifiers);

                // Bit 0 of modifiers clear means case-insensitive; the keyword is then upper-cased
                // once and each candidate before comparing.
                boolean ignoreCase = (modifiers & 1) == 0;
                if(ignoreCase) //忽略大小写
                	intialText = intialText.toUpperCase(); //输入关键字一律按大写处理
                
                // A keyword made only of ASCII characters is matched against item ids; any other
                // character switches to labels, so typing Chinese text searches names.
                boolean searchById = intialText.matches("\\p{ASCII}*");
                
                int n = getItemCount();
                for (int i = 0;  i < n;  i++) {
                	Object item = getItemAt(i);
                	// Entries that are not ComboItems are reported on the error stream and left
                	// out of the result.
                	if(!(item instanceof ComboItem)){ 
                    	System.err.println(i + "=" + item);
                    	continue;
                	}
                    
                    ComboItem target = (ComboItem) item;
                    String strValueOfTarget = searchById ? target.getId().toString()
                    		: target.toString();
                    
					// An empty keyword returns every ComboItem in model order.
					if (intialText.length() == 0) { // 无关键字时列出全部选项
						temp.add(target);
                	} 
					else {
	                    if(ignoreCase)
	                		strValueOfTarget = strValueOfTarget.toUpperCase();
	                    if(match(strValueOfTarget, type, intialText))
	                    	temp.add(target);
	                }
                }

                return temp;
			}
			
			@SuppressWarnings("unchecked")
			public void setSelectedItem(Object anObject) {
				// Objects in a DefaultComboBoxModel should be ComboItems
			    Object objectToSelect = null;
			    
			    boolean found = true;
			    // A null or empty value clears the selection, since objectToSelect stays null
			    // while found stays true.
			    if(anObject != null && !anObject.equals("") ) {
			    	found = false;
				    // Scans from the last entry backwards, so when two entries share a label the
				    // later one is picked.
				    for (int i = dataModel.getSize()-1; i >= 0 ; i--) {
				        ComboItem element = (ComboItem) (dataModel.getElementAt(i));
				        //输入的不是选项对象时，按名称匹配
				        if(!(anObject instanceof ComboItem)){
				        	if(anObject.equals(element.getName())) {
				        		found = true;
				        		objectToSelect = element;
				        		break;
				        	}
				        }
				        else if (anObject.equals(element)) {
				        	found = true;
				        	objectToSelect = element;
				        	break;
				        }
				    }
			    }
			    // An unknown plain value becomes a new ComboItem using the value as both id and
			    // label, but only when the box accepts new entries.
			    if(!found && isAcceptNew() && !(anObject instanceof ComboItem)){
			    	objectToSelect = new ComboItem(anObject, anObject);
			    }
			    //临时允许新项，以便选中不在列表中的对象
			    boolean old = isAcceptNew();
			    // Acceptance of new entries is switched on just for the super call and then
			    // restored, so only this path can select an object outside the list.
			    if(!old)
			    	setAcceptNew(true);
				super.setSelectedItem(objectToSelect);
				if(!old)
					setAcceptNew(old);
			}
			
			// Callers receive the label of a ComboItem selection, not its id; other values pass
			// through unchanged.
			public Object getSelectedItem(){
				Object item = super.getSelectedItem();
				return item instanceof ComboItem? ((ComboItem)item).getName(): item;
			}
		};
		// The shared focus listener is attached to the editor component, not the combo box itself.
		ret.getEditor().getEditorComponent().addFocusListener(
				TextFocusGainedListener.SINGLETON);
    	return ret;
	}

    /** Item/name listener for the SearchCombox of createSelection(String, boolean): stores a newly typed option. */
    private static
	class SearchComboxChangeLnr implements ItemListener, PropertyChangeListener {

    	/**
    	 * Raised while this listener changes the selection or model itself so the events that
    	 * causes are ignored.
    	 */
    	private boolean modelChanging = false;

		@Override
        public void itemStateChanged(ItemEvent e) {
    		// Only SELECTED events are handled.
    		if(modelChanging || e.getStateChange() != ItemEvent.SELECTED)
    			return;
            SearchCombox cb = (SearchCombox)e.getSource();
            //由查询界面触发则不作处理
            if (SwingUtilities.getAncestorOfClass(QueryPane.class, cb) != null)
                return;
            String sbm = cb.getName();
            if("".equals(sbm) || sbm == null)
                return;
            if(e.getItem() == null || e.getItem().equals(""))
            	return;
            DefaultComboBoxModel model = (DefaultComboBoxModel)cb.getModel(); //当前选项列表
            int index = -1; //精确匹配
            int foundLike = -1; //模糊匹配
            // Typed text is matched by label first, then by id; a picked ComboItem is located
            // directly with getIndexOf.
            if(!(e.getItem() instanceof ComboItem)){
            	// Matching is case-insensitive on the trimmed input.
            	String input = e.getItem().toString().trim().toUpperCase();
	            // Scans from the end; an exact label stops the loop with that index, while the
	            // first containing label met, the highest index, is kept as foundLike.
	            for (index = model.getSize()-1; index >= 0 ; index--) {
	                ComboItem item = (ComboItem) (model.getElementAt(index));
	                String name = item.getName().toString().toUpperCase();
	                if(name.indexOf(input)>=0){
	                    if(name.equals(input))
	                    	break;
	                	// E.g. labels "Red Box" and "Box" with input "bo": neither equals "BO", so
	                	// foundLike is 1; input "box" stops at index 1 as an exact match.
	                	if(foundLike < 0)
	                    	foundLike = index;
	                }
	            }
	            // When the label pass ends with index -1 and no partial hit, the same scan is
	            // repeated over ids.
	            if(index < 0 && foundLike < 0) {
		            for (index = model.getSize()-1; index >= 0 ; index--) {
		                ComboItem item = (ComboItem) (model.getElementAt(index));
		                String id = item.getId().toString().toUpperCase();
		                if(id.indexOf(input)>=0){
		                    if(id.equals(input))
		                    	break;
		                	if(foundLike < 0)
		                    	foundLike = index;
		                }
		            }
	            }
            }
            else index = model.getIndexOf(e.getItem());
            // An exact hit wins; otherwise the partial hit is used, and -1 remains only when
            // nothing contains the input.
            if(index < 0) index = foundLike;
            // Nothing matched, so the text is sent to the SQL service as a new entry for this
            // identifier.
            if(index < 0){ //新选项入库
                String selected = e.getItem().toString().trim();
                Xzsrx d = new Xzsrx();
                d.sbm = sbm;
                d.xx = selected;
                ObjectFromServlet ofs = SecureAccesser
                    .commitRequest(MainPaneRoot.SQL_SERVICE, 10,
                       new Object[]{Integer.valueOf(1), d}, false);
                // Only after a successful commit is the stored short code read back and the item
                // added locally.
                if(ofs.isSuccess()){
                    String sql = "SELECT zjm FROM xzsrx WHERE sbm=? AND xx=?";
                    Object zjm = ClientUtil.getSingleField(sql, new Object[]{d.sbm, d.xx});
                    if(zjm == null) //如果不能转换为拼音，则以汉字名称存入
                    	zjm = selected;
                	// The new item goes to the top with the stored short code as id, or the text
                	// itself when the lookup returned null.
                	cb.insertItemAt(new ComboItem(zjm, selected), 0);
                    // The cached P_XLXX property is dropped so boxes built later load the list
                    // again with the new entry.
                    SysPropertyImpl.remove(SysProperty.P_XLXX); //清除缓存
                }
            }
            else if(cb.getSelectedIndex() != index){
            	// The flag stops the SELECTED event from this programmatic selection from running
            	// the matching again.
            	modelChanging = true;
            	cb.setSelectedIndex(index);
            	modelChanging = false;
            }
        }

        @Override
		public void propertyChange(PropertyChangeEvent evt) {
            // A new non-empty name loads that identifier's entries with the same filtered query
            // used by createSelection(String, boolean).
            String sbm = (String)evt.getNewValue();
            if("".equals(sbm) || sbm == null)
                return;
			ComboItem[] store = (ComboItem[])SysPropertyImpl.getProperty(
	    			SysProperty.P_XLXX, "sbm='" + sbm + "'");
	    	Vector items = store != null ? new Vector(Arrays.asList(store))
	    			: new Vector(1);

			// The flag keeps the model swap and cleared selection from being treated as user
			// input.
			try {modelChanging = true;
				JComboBox cb = (JComboBox)evt.getSource();
				cb.setModel(new DefaultComboBoxModel(items));
				cb.setSelectedIndex(-1);
            }//避免事件递归
            finally {modelChanging = false;}
		}
    	
    }

    /**
     * Renaming fires the name property listener attached by createSelection, which reloads the
     * list for newID.
     */
    public static void changeIdOfSelectionCombox(JComboBox target, String newID) {
        target.setName(newID);
    }

    public static ZCDoubleTextField createSlTextField() {
        // The sentinel -1 triggers a single read of quantity.scale; later calls reuse the cached
        // value.
        if (quantityScale == -1) {
            // Integer.parseInt throws NumberFormatException for null too, so a missing or
            // non-numeric setting falls back to 3.
            String scale = ClientUtil.getConfig("quantity.scale");
            try {
                quantityScale = Integer.parseInt(scale);
            } catch (NumberFormatException e) {
                quantityScale = 3;
            }
        }
        // The cached scale is passed where createDjTextField and createJeTextField pass the fixed
        // 4 and 2.
        return new ZCDoubleTextField(0, 999999999.999, quantityScale, 12);
    }

    public static JTextField createDjTextField() {
        return new ZCDoubleTextField(0, 999999999.9999, 4, 12);
    }

    public static JTextField createJeTextField() {
        return new ZCDoubleTextField(0, 99999999999.99, 2, 12);
    }

    public static JTextComponent createBzField() {
        return new JTextField(30);
    }

    public static JTextField createYhmField() {
        JTextField field = ObjectFactory.createReadableField();
        // Filled from the user held by PurviewManager, so a user must be logged in before this is
        // called.
        field.setText(PurviewManager.single.getUser().getYhm());
        return field;
    }

    /**
     * Defaults the material component to the cpxx_v table store.
     */
    public static MaterialComp createPmhComp(MainPaneRoot mpr) {
        return createPmhComp(mpr, "cpxx_v");
    }

    public static MaterialComp createPmhComp(MainPaneRoot mpr, String tableStore) {
        return new MaterialComp(mpr, tableStore);
    }

    public static JTextField createReadableField() {
        return ObjectFactory.createReadableField(12);
    }

    /**
     * Disabled with no border and the disabled text colour set to the normal foreground, so the
     * field reads like a label but cannot be edited.
     */
    public static JTextField createReadableField(int columns) {
        JTextField field = new JTextField(columns);
        field.setEnabled(false);
        field.setBorder(null);
        field.setDisabledTextColor(field.getForeground());
        return field;
    }

    /**
     * Shared formatter for getDayString, created on first use with the default short date pattern.
     */
    static DateFormat dateFormatter;

    public static String getToday() {
        return getDayString(TYPE_BEGIN_DATE.CALL_TIME);
    }

    public static String getTodayOfLastWeek() {
        return getDayString(TYPE_BEGIN_DATE.THIS_DAY_OF_LAST_WEEK);
    }

    /**
     * Starts from the current date and moves it per typeForBeginDate, then formats it; CALL_TIME
     * matches no case and gives today.
     */
    public static String getDayString(TYPE_BEGIN_DATE typeForBeginDate) {
        if (dateFormatter == null) {
            dateFormatter = new SimpleDateFormat(ZCDateTextField.DEFAULT_DATE_FORMAT);
        }

        Calendar gc = Calendar.getInstance();
        switch (typeForBeginDate) {
            case WEEK_FIRST:
                // The week is taken to start on Monday whatever the default locale says.
                gc.setFirstDayOfWeek(Calendar.MONDAY);
                // Gives the Monday of the week containing today, with the week counted from
                // Monday.
                gc.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY); //设置本周第一天
                break;
            case MONTH_FIRST:
                // Day 1 of the current month.
                gc.set(Calendar.DATE, 1);//设置本月第一天
                break;
            case QUATER_FIRST: {
                // The day is reset first, then the month moved to the quarter start.
                gc.set(Calendar.DATE, 1);//设置本月第一天
                int month = gc.get(Calendar.MONTH);
                // Integer division picks the quarter's first month, e.g. May (4) gives 4 / 3 * 3 =
                // 3, April.
                gc.set(Calendar.MONTH, month / 3 * 3);//设置本季第一月
            }
            break;
            case YEAR_FIRST: {
                gc.set(Calendar.DATE, 1);//设置本月第一天
                int month = gc.get(Calendar.MONTH);
                // For every month 0 to 11 the division gives 0, so the result is 1 January of the
                // current year.
                gc.set(Calendar.MONTH, (month) / 12);//设置本年第一月
            }
            break;
            case YEASTERDAY:
                gc.add(Calendar.DATE, -1);
                break;
            case THIS_DAY_OF_LAST_WEEK:
                gc.add(Calendar.DATE, -7);
                break;
            // Calendar clamps the day, so 31 March becomes the last day of February.
            case THIS_DAY_OF_LAST_MONTH:
                gc.add(Calendar.MONTH, -1);
                break;
            case THIS_DAY_OF_LAST_YEAR:
                gc.add(Calendar.YEAR, -1);
                break;
        }
        // The text uses the default date pattern, the same one getToday returns to
        // createExpiryDate.
        return dateFormatter.format(gc.getTime());
    }

    public static JComboBox createZlxComp(String djlb) {
        // The identifier is djlb followed by a fixed suffix; a null djlb becomes the text "null"
        // through String.valueOf.
        return createSelection(new StringBuilder(String.valueOf(djlb)).append(".单据子类").toString());
    }

    public static JComboBox createLyOrQxComp(String sbm) {
        return createSelection(sbm);
    }

    public static JComboBox createSsgsComp() {
        return new SearchCombox((Vector) SysPropertyImpl.getProperty(SysProperty.P_SSGS));
    }

    public static JComboBox createBmComp() {
        return new SearchCombox((Vector) SysPropertyImpl.getProperty(SysProperty.P_ERP_BM));
    }

    public static JComboBox createBfyyComp() {
        return new SearchCombox((Vector) SysPropertyImpl.getProperty(SysProperty.P_ERP_BFYY));
    }

    public static JComboBox createSwlxComp(String dm) {
        // With a code, only entries whose swlx column equals it are loaded; null loads all
        // entries.
        String filter = dm != null ? new StringBuilder("swlx='").append(dm).append("'").toString() : null;
        JComboBox cb = new JComboBox((Vector) SysPropertyImpl.getProperty(SysProperty.P_SWLX, filter));
        // A list of one entry or none leaves nothing to choose, so the box is disabled.
        if (cb.getItemCount() <= 1) {
            cb.setEnabled(false);
        }
        return cb;
    }

    public static void bindSwlxAndSwyy(JComboBox cbSwlx, JComboBox cbSwyy) {
        // Selecting a type reloads the reason list filtered on swlx.
        bindComboCombo(cbSwlx, SysProperty.P_SWYY, "swlx", cbSwyy, null);
    }

    public static void bindSsgsAndGhs(JComboBox cbSsgs, JComboBox cbGhs) {
        // Selecting a company reloads the supplier list filtered on GSH.
        bindComboCombo(cbSsgs, SysProperty.P_ERP_GYS, "GSH", cbGhs, null);
    }

    public static void bindSsgsAndCk(JComboBox cbSsgs, JComboBox cbERPCkck, JComboBox cbERPRkck) {
        // One company selection fills both warehouse boxes with the same P_ERP_CK rows filtered on
        // CSH.
        bindComboCombo(cbSsgs, SysProperty.P_ERP_CK, "CSH", cbERPCkck, cbERPRkck);
    }

    /**
     * Refills child, and childCopy when given, from propertyID filtered by key whenever parent
     * changes; the parent's items are cast to String.
     */
    private static void bindComboCombo(JComboBox parent, final Integer propertyID, final String key, final JComboBox child, final JComboBox childCopy) {
        // The current selection is saved and cleared so that selecting it again after the listener
        // is attached fills the children at once.
        int oldSelectedIndex = parent.getSelectedIndex();
        parent.setSelectedIndex(-1);
        parent.addItemListener(new ItemListener() {

            // Both the DESELECTED and SELECTED events reach this code; the SELECTED one runs last
            // and sets the final lists.
            public void itemStateChanged(ItemEvent e) {
                boolean combItems = false;
                String id = (String) e.getItem();
                if (id == null) {
                    return;
                }

                // The filter reads key='code', with the code taken from the selected text by
                // ClientUtil.getCode.
                String where = key + "='" + ClientUtil.getCode(id) + '\'';
                Vector vec = (Vector) SysPropertyImpl.getProperty(propertyID, where);

                if (vec.size() > 0) {
                    Object firstRow = vec.get(0);
                    // A first row that is a list of two or more columns switches to
                    // code-plus-label items; otherwise each row gives only a code.
                    combItems = firstRow instanceof List && ((Vector) firstRow).size() > 1;

                }
                String[] strCpbh = new String[vec.size()];
                String[] strCpsm = combItems ? new String[vec.size()] : null;
                for (int i = 0; i < vec.size(); i++) {
                    Object row = vec.get(i);
                    // A row may be a list, whose first column is used, or a single value used as
                    // it is.
                    strCpbh[i] = row instanceof List ? ((List) row).get(0).toString() : row.toString();
                    if (combItems) {
                        strCpsm[i] = ((List) row).get(1).toString();
                    }
                }
                // Code-plus-label mode requires both children to be ZCComboBoxes; a plain
                // JComboBox would fail the cast.
                if (combItems) {
                    ((ZCComboBox) child).setItems(strCpbh, strCpsm);
                    if (childCopy != null) {
                        ((ZCComboBox) childCopy).setItems(strCpbh, strCpsm);
                    }
                } else {
                    if (child instanceof ZCComboBox) {
                        ((ZCComboBox) child).setItems(strCpbh);
                        if (childCopy != null) {
                            ((ZCComboBox) childCopy).setItems(strCpbh);
                        }
                    } else {
                        child.setModel(new DefaultComboBoxModel(strCpbh));
                        if (childCopy != null) {
                            childCopy.setModel(new DefaultComboBoxModel(strCpbh));
                        }
                    }
                }
                // With more than eight items the user must pick, so the selection is cleared; e.g.
                // 12 suppliers leave none selected, while 3 keep whatever the new model selected.
                if (child.getItemCount() > 8) {
                    child.setSelectedIndex(-1);
                    if (childCopy != null) {
                        childCopy.setSelectedIndex(-1);
                    }
                }
            }
        });
        // Selecting the saved index fires the new listener; a parent with no prior selection stays
        // empty until the user picks.
        if (oldSelectedIndex >= 0) {
            parent.setSelectedIndex(oldSelectedIndex);
        }
    }

    public static JComponent createJsrComboBox(String sbm) {
        String srff = ClientUtil.getConfig("srkz.jsr.srff");
        // Setting srkz.jsr.srff to "1" switches to the staff chooser; any other value or none
        // gives the editable common-entry drop-down.
        if ("1".equals(srff)) {
            return new StaffChooseComponent();
        }
        return createSelection(sbm);
    }

    /**
     * Number field that draws a placeholder while empty and can be locked by configuration;
     * tableName does not take part in building it.
     */
    public static JTextField createDjbhInputField(String tableName) {
        JTextField field = new JTextField(new ValidPrimaryKeyDocument(), null, 20) {
            //内容为空时显示自动编号提示
            public void paint(Graphics g) {
                super.paint(g);
                // The placeholder is only painted, never inserted, so an empty document still
                // reads as empty.
                if (this.getDocument().getLength() == 0) {
                    FontMetrics fm = g.getFontMetrics();
                    // Baseline from the bottom edge less leading and descent, raised by the
                    // border's top inset; e.g. height 24, leading 0, descent 4, inset 2 gives y =
                    // 18.
                    int y = this.getHeight() - fm.getLeading() - fm.getDescent();
                    Border b=this.getBorder();
                    if(b!=null){
                    	y=y-b.getBorderInsets(this).top;
                    }
                    g.drawString("<自动编号>", 1, y);
                }
            }
        };
        // When ckdj.dh.userInput is "0" the number cannot be typed, leaving the placeholder in
        // view.
        if ("0".equals(ClientUtil.getConfig("ckdj.dh.userInput"))) {
            field.setEnabled(false);
        }
        return field;
    }

    public static JTextField createWsdjField() {
        return new ZCDoubleTextField(0, 99999999.999999, 6);
    }

    /**
     * The lower bound 0.01 excludes a zero rate.
     */
    public static JTextField createTaxRateField() {
        return new ZCDoubleTextField(0.01, 99999.99, 2);
    }

    public static ZCDateTextField createKprqField(String dataStoreTable) {
        ZCDateTextField field = new ZCDateTextField(12);
        UserInfoData uid=UserInfoData.single;
        // Prefers the date the server put in the session under "today" over the client clock.
        Date today=(Date)uid.get("today");
        if(today==null){ //No today data at server, use the today at client
            today=new Date();
        }
        field.setDate(today);
        //日期不允许手工录入时，只有具备权限的用户可以修改
        if ("0".equals(ClientUtil.getConfig("ckdj.rq.userInput"))) {
            // Locked by default; only bit 0 of the djrqInpt purview re-enables it, e.g. qx 3 gives
            // 3 & 1 = 1 and unlocks, qx 2 stays locked.
            field.setEnabled(false);
            Purview p = uid.getUserPurview("djrqInpt");
           	if (p != null && (p.getQx() & 1) == 1) {
        		field.setEnabled(true);
            } 
        }
        return field;
    }
    public static JTextField createLpxxInputField() {
        return new JTextField(12);
    }
    public static JTextField createBarcodeInput() {
        // Input methods off and the shared focus listener attached, as for the other scanner-style
        // inputs.
        JTextField ret = new LimitedField(20, 30);
        ret.enableInputMethods(false);
        ret.addFocusListener(TextFocusGainedListener.SINGLETON);
        return ret;
    }
    public static JTextField createScrqField() {
        JTextField t=new JTextField(new ScrqDocument(), "", 12);
        t.enableInputMethods(false);
        // The verifier is asked when focus tries to leave, so an invalid date can hold focus in
        // the field.
        t.setInputVerifier(new ScrqVerifier());
        return t;
    }
    public static JTextField createYxqzField() {
        return new ZCIntTextField(100101L, 20551212L, 10);
    }
    /**
     * Start points understood by getDayString and the date range builders; CALL_TIME leaves the
     * current date unchanged.
     */
    public enum TYPE_BEGIN_DATE {

        CALL_TIME, WEEK_FIRST, MONTH_FIRST, QUATER_FIRST, YEAR_FIRST,
        YEASTERDAY, THIS_DAY_OF_LAST_WEEK,
        THIS_DAY_OF_LAST_MONTH, THIS_DAY_OF_LAST_YEAR
    };

}
