/*
 * Static factory for the input fields, combo boxes and renderers used on the forms. Most option
 * lists come from SysPropertyImpl.getProperty, which caches by property and argument, so each
 * distinct filter string passed here is its own cache entry. The date helpers share getDayString
 * and one lazily created formatter. Selection boxes pair a searchable SearchCombox subclass with
 * SelectionComboBoxChangeLnr, which matches typed text to an option or sends new text to the
 * server and then drops the cached P_XLXX lists. bindComboCombo refills a child box from the
 * server each time its parent's selection changes.
 */
package com.ralvolor.wms.util;

import com.usun.frame.data.Xzsrx;
import com.usun.swing.ValidPrimaryKeyDocument;
import com.ralvolor.wms.SysProperty;
import com.ralvolor.wms.gui.CaseConvertDocument;
import com.ralvolor.wms.gui.Material;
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
     *  用sql语句从指定表中获取符合条件的所有数据
     *     例如: select cpmc, cpbh from cp_v where wzlb=1
     */
    public static Vector getItems(String table, String column, String where){
        // The query is joined as plain text. For ("cp_v", "cpmc, cpbh", "wzlb=1") it gives the
        // query shown in the Javadoc. The WHERE keyword is always added, so where must hold a
        // condition.
        StringBuffer sql = new StringBuffer("SELECT ");
        sql.append(column);
        sql.append(" FROM ").append(table).append(" WHERE ").append(where);
        return ClientUtil.getSqlResult(sql.toString());
    }

    /**
     * 获取一个日期输入框，默认值为当前系统日期
     */
    public static ZCDateTextField createDateField(){
        // Width is 12 columns. The value is the date at the moment of the call.
        ZCDateTextField field = new ZCDateTextField(12);
        field.setDate(new Date());
        return field;
    }

    /** 获取一个只读的操作人输入框，内容为当前用户名 */
    public static JTextField createCzrField(){
        return createYhmField();
    }

    /** 创建非负整数输入框
     * @return 返回JTextField对象.  */
    public static JTextField createJsField(){
        // Lower bound 0 with zero decimal places gives the non-negative whole numbers.
        // Float.MAX_VALUE leaves the upper end effectively open.
        return new ZCDoubleTextField(0, Float.MAX_VALUE, 0, 10);
    }

    /**
     * 获得一对连续的YYYY-MM-DD输入框
     * @return
     */
    public static RangeIndxPane createDateRange(){
        //开始日期默认为系统当前日期
        return createDateRange(TYPE_BEGIN_DATE.CALL_TIME);
    }

    /**
     * 获得一对连续的YYYY-MM-DD输入框
     * @param typeForBeginDate 开始日期的取值方式
     * @return
     */
    public static RangeIndxPane createDateRange(TYPE_BEGIN_DATE typeForBeginDate){
        // Only the begin field gets a value and the end field stays empty. The begin text comes
        // from getDayString, so it is day-precision text in DEFAULT_DATE_FORMAT.
        ZCDateTextField beginDate = new ZCDateTextField();
        ZCDateTextField endDate = new ZCDateTextField();
        RangeIndxPane ripDate = new RangeIndxPane(new JTextField[]{beginDate, endDate});
        ripDate.setOperation(">=");
        beginDate.setText(getDayString(typeForBeginDate));
        return ripDate;
    }

    public static RangeIndxPane getDefaultRangeDate(){
        // The begin day is one month back. Calendar.add clamps the day, so a 31st becomes the last
        // day of a shorter month.
        return createDateRange(TYPE_BEGIN_DATE.THIS_DAY_OF_LAST_MONTH);
    }

    public static RangeIndxPane getOneWeekRangeDate(){
        // Begins seven days before today.
        return createDateRange(TYPE_BEGIN_DATE.THIS_DAY_OF_LAST_WEEK);
    }

    public static RangeIndxPane getDefaultRangeTime(){
        return getDefaultRangeTime(1);
    }

    public static RangeIndxPane getDefaultRangeTime(int hourBefore){
        GregorianCalendar gc = new GregorianCalendar();
        // Each field is one column wider than the long date pattern.
        ZCDateTextField beginDate = new ZCDateTextField(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT.length() + 1);
        ZCDateTextField endDate = new ZCDateTextField(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT.length() + 1);
        beginDate.setDatePattern(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT);
        endDate.setDatePattern(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT);
        RangeIndxPane ripDate = new RangeIndxPane(new JTextField[]{beginDate, endDate});
        ripDate.setOperation(">=");
        // The begin time is hourBefore hours before the call, so the default of 1 gives one hour
        // back and a negative value gives a future time. The end field stays empty.
        gc.add(Calendar.HOUR, - hourBefore);
        beginDate.setDate(gc.getTime());
        return ripDate;
    }

    public static Component getWorkRangeTime(){
        GregorianCalendar gc = new GregorianCalendar();
        ZCDateTextField beginDate = new ZCDateTextField(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT.length() + 1);
        ZCDateTextField endDate = new ZCDateTextField(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT.length() + 1);
        beginDate.setDatePattern(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT);
        endDate.setDatePattern(ZCDateTextField.DEFAULT_LONG_DATE_FORMAT);
        RangeIndxPane ripDate = new RangeIndxPane(new JTextField[]{beginDate, endDate});
        ripDate.setOperation(">=");
        int hour = gc.get(Calendar.HOUR_OF_DAY); 
        if (hour < 9) //当前时间在9点前, 从前一天晚上8:00开始计时
            gc.add(Calendar.DAY_OF_MONTH, -1);
        // Traced by hour of day: before 9 the day moves back one and the start is 20:00 of the
        // previous day; from 9 through 20 the start is 08:00 today; from 21 to 23 it is 20:00
        // today. So a call at 07:30 starts at the previous day's 20:00, and one at 14:00 starts at
        // today's 08:00.
        gc.set(GregorianCalendar.HOUR_OF_DAY, (hour <= 20 && hour >= 9) ? 8 : 20);
        gc.set(GregorianCalendar.MINUTE, 0);
        gc.set(GregorianCalendar.SECOND, 0);
        beginDate.setDate(gc.getTime());
        return ripDate;
    }

    public static ZCRenderer createRkztRenderer(){
        // Options come from the shared code-name map under key CRKDZT; see getDmMc.
        return createDmMcRenderer("CRKDZT");
    }
    public static ZCComboBox createRkztComboBox(){
        return new ZCComboBox(createRkztRenderer());
    }

    public static ZCRenderer createEASckdmRenderer(){
        return createDmMcRenderer("EASCRKDM");
    }

    public static ZCComboBox createEASckdmComboBox(){
        return new ZCComboBox(createEASckdmRenderer());
    }
    public static ZCRenderer createWzlbRenderer() {
        // The unfiltered list is cached under a null argument, apart from every filtered list.
        return new ZCRenderer((ComboItem[])SysPropertyImpl.getProperty(SysProperty.P_WZLB));
    }
    public static ZCRenderer createWzlbRenderer(String filter) {
        // Each distinct filter string is a separate cache entry, so repeated calls with the same
        // filter get back the same cached array.
        return new ZCRenderer((ComboItem[])SysPropertyImpl.getProperty(SysProperty.P_WZLB, filter));
    }
    public static ZCComboBox createWzlbComboBox(){
    	// Limits the list to the material types of the current user, with a filter built on the dm
    	// column.
    	return createWzlbComboBox(ClientUtil.getMaterialTypeFilterOfMe("dm"));
    }
    public static ZCComboBox createWzlbComboBox(String filter) {
    	return new ZCComboBox(createWzlbRenderer(filter));
    }
    /**
     * 创建物资类别复选框
     * @param title 显示文字 如"物资类别", "产品类别"
     * @param filterOfMe 是否过滤
     * @return 返回MultiComboBox对象
     */
    public static MultiComboBox createWzlbMultiComboBox(String title, boolean filterOfMe){
    	// With filterOfMe false the argument is null, so this shares the cached list with
    	// createWzlbRenderer().
    	String filter = filterOfMe ? ClientUtil.getMaterialTypeFilterOfMe("dm") : null;
        return new MultiComboBox(title, (ComboItem[])SysPropertyImpl.getProperty(SysProperty.P_WZLB, filter));
	}

    /**
     * 获取代码"ZL"对应的状态渲染器
     */
    public static ZCRenderer createZlztRenderer() {
    	return new ZCRenderer(getDmMc("ZL"));
    }
    /**
     * 按当前用户的[zlzt]属性限定可选状态
     */
    public static ZCComboBox createZlztComboBox(){
        ZCComboBox ret = new ZCComboBox(createZlztRenderer());
        // The user's zlzt string, when non-empty, keeps only the states whose text it contains.
        String 限定状态 = (String)UserInfoData.single.getString("zlzt");
        if(!ClientUtil.isNull(限定状态)){
        	int itemCount = ret.getItemCount();
        	//如果需要限定的状态中不包含某个状态，则删除此状态
        	for(int i=itemCount-1; i>=0; i--){
        		// The test is a substring check. A limit string such as "1,3" keeps the items "1"
        		// and "3", and it keeps any other item whose text occurs inside that string.
        		if(限定状态.indexOf((String)(ret.getItemAt(i))) < 0)
    				ret.removeItemAt(i);
        	}
        }
        // With a single state left, the box is disabled so that the state cannot be changed.
        if(ret.getItemCount()==1) //只有一个可选项，设置不可用
        	ret.setEnabled(false);
        return ret;
    }

    public static ZCRenderer createDmMcRenderer(String sbm) {
    	return new ZCRenderer(getDmMc(sbm));
    }

    public static ZCComboBox createDmMcComboBox(String sbm){
    	ComboItem[] items = getDmMc(sbm);
    	// A missing code set yields an empty box rather than a failure.
    	if(items == null)
    		items = new ComboItem[0];
    	// The size decides the widget: 14 options give a plain ZCComboBox, and 15 or more give a
    	// SearchCombox.
    	if(items.length < 15)
    		return new ZCComboBox(items);
    	else //选项太多，则应使用搜索型下拉条
    		return new SearchCombox(items);
    }

	/**
	 * 获取指定识别码的代码-名称选项，未加载时返回null
	 */
	public static ComboItem[] getDmMc(String sbm){
		// P_DM_MC is one map, cached under a null argument, from upper-case code-set names to
		// option arrays. The lookup upper-cases sbm, so "zl" and "ZL" find the same entry. The
		// result is null when the map could not be fetched or the key is absent.
		Map mpAllDmMc = (Map)SysPropertyImpl.getProperty(SysProperty.P_DM_MC);
		if (mpAllDmMc == null) 
			return null;
		else 
			return (ComboItem[])mpAllDmMc.get(sbm.toUpperCase());
	}

    /**
     * 获取居中显示的是否可用渲染器
     */
    public static ZCRenderer createSfkyRenderer(){
        // Starts from the toolkit's yes/no renderer and changes only its alignment.
        ZCRenderer rdr = ZCToolKits.createSfkyRenderer();
        rdr.setHorizontalAlignment(SwingConstants.CENTER);
        return rdr;
    }
    public static ZCComboBox createSfkyComBox(){
    	return new ZCComboBox(createSfkyRenderer());
    }
    /**
     * 获取一个渲染器, 实现 就绪 执行中 完成 满入 空出的切换
     */
    public static ZCRenderer createZtRenderer() {
    	// Labels that begin with <html> are drawn by Swing as HTML, so bgcolor colours the cell
    	// background for states 1 to 4, while state 0 is drawn as plain text.
    	return new ZCRenderer(new ComboItem[]{
    			new ComboItem("0", "就绪"), 
    			new ComboItem("1", "<html><body bgcolor=#DDAA00>执行中"),
    			new ComboItem("2", "<html><body bgcolor=green>完成"),
    			new ComboItem("3", "<html><body bgcolor=red>满入"),
    			new ComboItem("4", "<html><body bgcolor=red>空出")
    		});
    }
    
    //是否扫描
    public static ZCRenderer createSfsm() {
    	// Same scheme with two states, where only the scanned state is coloured.
    	return new ZCRenderer(new ComboItem[]{
    			new ComboItem("0", "就绪"), 
    			new ComboItem("1", "<html><body bgcolor=green>已扫描完成")
    		});
    }
    
    
    public static ZCComboBox createZtComBox() {
    	return new ZCComboBox(createZtRenderer());
    }

    public static JComboBox createrkckComBox() {
    	// The warehouse filter is built from an empty starting string on the dm column, and the
    	// list is cached under that filter.
    	String filter = ClientUtil.appendBgckFilter("", "dm");
    	ComboItem[] cks = (ComboItem[])
			SysPropertyImpl.getProperty(SysProperty.P_RKCK, filter);
    	ZCComboBox cbCk = new ZCComboBox(cks);
    	// Enabled only when there is more than one warehouse to choose from.
    	cbCk.setEnabled(cbCk.getItemCount() > 1);
    	return cbCk;
    }

    public static boolean hasMoreThenOneAuthorizedMaterialType(){
    	String filter = ClientUtil.getMaterialTypeFilterOfMe("dm");
    	// Returns false without a server call when the filter's first comma is at index 1.
    	// Otherwise the result is true only if the filtered list has at least two entries.
    	if(filter != null && filter.length() > 0 && filter.indexOf(',') == 1) //只包含一个代码
    		return false;
    	ComboItem[] cks = (ComboItem[])
    		SysPropertyImpl.getProperty(SysProperty.P_WZLB, filter);
    	if(cks.length > 1)
    		return true;
    	return false;
	}

    /**
     * 判断是否有多个已授权的仓库
     * @return
     */
    public static boolean hasMoreThenOneAuthorizedStock(){
    	String filter = ClientUtil.appendBgckFilter("", "dm");
    	// Same test as hasMoreThenOneAuthorizedMaterialType, applied to the warehouse filter and
    	// P_RKCK.
    	if(filter != null && filter.length() > 0 && filter.indexOf(',') == 1) //只包含一个代码
    		return false;
    	ComboItem[] cks = (ComboItem[])
    		SysPropertyImpl.getProperty(SysProperty.P_RKCK, filter);
    	if(cks.length > 1)
    		return true;
    	return false;
	}

    /**
     * 创建仓库复选框
     * @param title 显示文字
     * @param sqck 是否按仓库过滤
     * @return 返回包含有效仓库的复选框
     */
    public static MultiComboBox createCkMultiComboBox(String title, boolean sqck) {
    	// With sqck false the argument is "" rather than null, so this list is cached apart from
    	// the one used by createrkckRenderer.
    	String filter = sqck ? ClientUtil.appendBgckFilter("", "dm") : "";
    	ComboItem[] cks = (ComboItem[])
			SysPropertyImpl.getProperty(SysProperty.P_RKCK, filter);
    	MultiComboBox cb = new MultiComboBox(title, cks);
    	// A single warehouse is preselected by its id.
    	if(cks.length == 1)
    		cb.setSelectedItemsFromList((String)cks[0].getId());
    	return cb;
    }

    public static ZCRenderer createrkckRenderer(){
    	return new ZCRenderer((ComboItem[])SysPropertyImpl.getProperty(SysProperty.P_RKCK));
    }

    public static JComboBox createSelection(final String sbm){
    	// Whether new entries get recorded is decided by the current user's purview check, not by
    	// the caller.
    	return createSelection(sbm,
                PurviewManager.single.existsPurview("ABCDEFGH", 2));
    }
    public static JComboBox createSelection(final String sbm, boolean autoRecord) {
    	// Options are the P_XLXX rows matching sbm, and each sbm clause is cached separately.
    	ComboItem[] store = (ComboItem[])SysPropertyImpl.getProperty(
    			SysProperty.P_XLXX, "sbm='" + sbm + "'");
    	final SearchCombox ret = createSelection(store);
    	if(autoRecord){
        	// The listener reads the box's name to know which list to write to, and
        	// changeIdOfSelectionCombox changes that name. setAcceptNew lets typed text that is
        	// not in the list become the selection, so the item listener can see it and record it.
        	ret.setName(sbm); //记录当前对象的id至name值中，供更改选项内容后更新使用
        	ret.setAcceptNew(true);
    		SelectionComboBoxChangeLnr lnr = new SelectionComboBoxChangeLnr();
    		ret.addItemListener(lnr);
        	//更改name(即id)后重新加载选项列表
        	ret.addPropertyChangeListener("name", lnr);
    	}
    	return ret;
    }

    public static JComboBox createSelection2(final String sbm, boolean autoRecord) {
    	ComboItem[] store = (ComboItem[])SysPropertyImpl.getProperty(
    			SysProperty.P_XLXX, "sbm='" + sbm + "'");
    	final SearchCombox ret = createSelection(store);
    	// Differs from createSelection(sbm, autoRecord) only in starting with no selection.
    	ret.setSelectedIndex(-1);
    	if(autoRecord){
        	ret.setName(sbm); //记录当前对象的id至name值中，供更改选项内容后更新使用
        	ret.setAcceptNew(true);
    		SelectionComboBoxChangeLnr lnr = new SelectionComboBoxChangeLnr();
    		ret.addItemListener(lnr);
        	//更改name(即id)后重新加载选项列表
        	ret.addPropertyChangeListener("name", lnr);
    	}
    	return ret;
    }

	public static SearchCombox createSelection(ComboItem[] choice) {
    	// A null array gives an empty box.
    	Vector items = choice != null ? new Vector(Arrays.asList(choice))
    			: new Vector(1);
		SearchCombox ret = new SearchCombox(items){
			public void setItems(Vector items) {
				// Both setItems overloads replace the whole model. A DefaultComboBoxModel built
				// from a non-empty list selects its first element.
				setModel(new DefaultComboBoxModel(items));
			}
			public void setItems(ComboItem[] items) {
				setModel(new DefaultComboBoxModel(items));
			}
			public Vector getListItems(boolean searchByKey, String intialText, int modifiers){
                Vector temp = new Vector();
                // Bit 1 of modifiers clear means case is ignored, and then both the typed text and
                // each candidate are upper-cased.
                int type = convertToMatchType(modifiers);

                boolean ignoreCase = (modifiers & 1) == 0;
                if(ignoreCase) //忽略大小写
                	intialText = intialText.toUpperCase(); //输入关键字一律按大写处理
                
                // All-ASCII text is matched against item ids, and any other text against the
                // display string. So "ab" is compared as "AB" with upper-cased ids, while Chinese
                // input is compared with names. Empty text is ASCII and lists every option.
                boolean searchById = intialText.matches("\\p{ASCII}*");
                
                int n = getItemCount();
                for (int i = 0;  i < n;  i++) {
                	Object item = getItemAt(i);
                	// Entries that are not ComboItems are reported on stderr and skipped.
                	if(!(item instanceof ComboItem)){ 
                    	System.err.println(i + "=" + item);
                    	continue;
                	}
                    
                    ComboItem target = (ComboItem) item;
                    String strValueOfTarget = searchById ? target.getId().toString()
                    		: target.toString();
                    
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
			    // Null or "" leaves found true and objectToSelect null, which clears the
			    // selection. The loop casts every model entry to ComboItem, so the model must hold
			    // only ComboItems.
			    if(anObject != null && !anObject.equals("") ) {
			    	found = false;
				    for (int i = dataModel.getSize()-1; i >= 0 ; i--) {
				        ComboItem element = (ComboItem) (dataModel.getElementAt(i));
				        //输入的不是选项对象时，按名称匹配
				        if(!(anObject instanceof ComboItem)){
				        	// A plain value such as typed text matches by the item's name, and a
				        	// ComboItem matches by equals. The scan runs from the last item to the
				        	// first.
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
			    // An unmatched plain value becomes a new item whose id and name are both that
			    // value, but only when new items are accepted. Otherwise objectToSelect stays null
			    // and the selection is cleared.
			    if(!found && isAcceptNew() && !(anObject instanceof ComboItem)){
			    	objectToSelect = new ComboItem(anObject, anObject);
			    }
			    //临时允许新项，以便选中不在列表中的对象
			    boolean old = isAcceptNew();
			    if(!old)
			    	setAcceptNew(true);
				super.setSelectedItem(objectToSelect);
				// The earlier accept-new setting is put back, so a box with it off still cannot
				// gain items by typing.
				if(!old)
					setAcceptNew(old);
			}
			
			public Object getSelectedItem(){
				Object item = super.getSelectedItem();
				// Callers get the item's name, not the ComboItem. For an item created from typed
				// text, that name is the text itself.
				return item instanceof ComboItem? ((ComboItem)item).getName(): item;
			}
		};
		// The same shared listener instance is attached to every editor built here and to barcode
		// inputs.
		ret.getEditor().getEditorComponent().addFocusListener(
				TextFocusGainedListener.SINGLETON);
    	return ret;
	}

	public static void changeIdOfSelectionCombox(JComboBox target, String newID){
        // Component.setName fires a "name" property change only when the value differs. On a box
        // built with autoRecord, that change makes the listener reload the options for newID.
        target.setName(newID);
	}

	/**
	 * -1 marks "not yet read". The config value is read only once, so later config changes are not
	 * seen.
	 */
	private static int quantityScale = -1;
    public static ZCDoubleTextField createSlTextField() {
    	if(quantityScale == -1){
    		String scale = ClientUtil.getConfig("quantity.scale"); //数量精度
    		try {
    			// A missing or non-numeric config value makes parseInt throw
    			// NumberFormatException, which falls back to 3 decimal places.
    			quantityScale = Integer.parseInt(scale);
    		} catch (NumberFormatException e){
    			quantityScale = 3; //默认精度
    		}
    	}
    	return new ZCDoubleTextField(0, 999999999.999, quantityScale, 12);
    }
    public static JTextField createDjTextField() {
    	// Fixed at 4 decimal places, while createJeTextField below uses 2.
    	return new ZCDoubleTextField(0, 999999999.9999, 4, 12);
    }
    public static JTextField createJeTextField() {
    	return new ZCDoubleTextField(0, 99999999999.99, 2, 12);
    }

    public static JTextComponent createBzField() {
		return new JTextField(40);
	}

	public static JTextField createYhmField() {
		JTextField field = createReadableField();
		// Shows the logged-in user's yhm in a read-only field.
		field.setText(PurviewManager.single.getUser().getYhm());
		return field;
	}

	/**
	 * 获取物资弹出窗口
	 * @param mpr
	 * @return
	 */
	public static Material createPmh(MainPaneRoot mpr){
		return new Material(mpr, "v_qpcpxx");
	}
	
	public static MaterialComp createPmhComp(MainPaneRoot mpr){
		// Uses the default data source cpxx_v.
		return createPmhComp(mpr, "cpxx_v");
	}
	
	public static MaterialComp createPmhComp(MainPaneRoot mpr, String tableStore){
		return new MaterialComp(mpr, tableStore);
	}

	/**
	 * 生成一个只读编辑框
	 * @return 编辑框对象
	 */
	public static JTextField createReadableField() {
		return createReadableField(12);
	}
	/**
	 * 生成一个指定长度的只读编辑框
	 * @param columns 显示文字列数
	 * @return 编辑框对象
	 */
	public static JTextField createReadableField(int columns) {
		JTextField field = new JTextField(columns);
		// Disabling makes the field non-editable. Copying the foreground into the disabled text
		// colour keeps the text from looking greyed out, and the border is removed so it reads as
		// a label.
		field.setEnabled(false);
		field.setBorder(null);
		field.setDisabledTextColor(field.getForeground());
		return field;
	}

    public static String getToday(){
    	return getDayString(TYPE_BEGIN_DATE.CALL_TIME);
    }
    public static String getTodayOfLastWeek(){
    	return getDayString(TYPE_BEGIN_DATE.THIS_DAY_OF_LAST_WEEK);
    }
    static DateFormat dateFormatter;
    public static String getDayString(TYPE_BEGIN_DATE typeForBeginDate){
    	// One formatter is created on first use and then reused by every call.
    	if(dateFormatter == null)
    		dateFormatter = new SimpleDateFormat(ZCDateTextField.DEFAULT_DATE_FORMAT);
    	Calendar gc = Calendar.getInstance();
    	switch(typeForBeginDate){
    	case THIS_DAY_OF_LAST_MONTH:
	    	gc.add(Calendar.MONTH, -1);
		    break;
    	case THIS_DAY_OF_LAST_YEAR:
	    	gc.add(Calendar.YEAR, -1);
		    break;
    	case THIS_DAY_OF_LAST_WEEK:
	    	gc.add(Calendar.DAY_OF_MONTH, -7);
		    break;
    	case WEEK_FIRST:
	    	// 2 is Calendar.MONDAY, taken within the current week as the locale defines it. Where
	    	// weeks start on Sunday, a call made on a Sunday moves forward to the next day.
	    	gc.set(Calendar.DAY_OF_WEEK, 2);
		    break;
    	case MONTH_FIRST:
    		gc.set(Calendar.DAY_OF_MONTH, 1);
		    break;
    	case YEAR_FIRST:
    		gc.set(Calendar.DAY_OF_MONTH, 1);
    		gc.set(Calendar.MONTH, 0);
		    break;
    	case QUATER_FIRST:
    		gc.set(Calendar.DAY_OF_MONTH, 1);
    		// MONTH is zero-based, so August (7) gives 7/3*3 = 6, which is July, the first month
    		// of its quarter.
    		gc.set(Calendar.MONTH, gc.get(Calendar.MONTH)/3*3); //本季度第一个月
		    break;
    	case YEASTERDAY:
    		gc.add(Calendar.DAY_OF_MONTH, -1);
		    break;
    	// CALL_TIME and any value without its own case give today's date.
    	default:
    		break;
    	}
    	return dateFormatter.format(gc.getTime());
    }

    public static JComboBox createZlxComp(String djlb){
    	// The code set is the document type plus the suffix, so djlb "X" reads the list "X.单据子类".
    	return createSelection(djlb + ".单据子类");
    }

    public static JComboBox createLyOrQxComp(String sbm){
        return createSelection(sbm);
    }

	public static JComboBox createSsgsComp() {
		return new SearchCombox((Vector)SysPropertyImpl.getProperty(SysProperty.P_SSGS));
	}
	
	/**
	 * 创建一个搜索型下拉框，显示所有启用的部门
	 * @return
	 */
	public static SearchCombox createBmComp() {
		return new SearchCombox((ComboItem[])SysPropertyImpl.getProperty(
				SysProperty.P_ERP_BM, "mjbm=1 AND sfyx=1"));
	}

	public static JComboBox createBfyyComp() {
		return new SearchCombox((Vector)SysPropertyImpl.getProperty(SysProperty.P_ERP_BFYY));
	}

	public static JComboBox createSwlxComp(String dm) {
		// A null dm passes a null filter, which gives the whole unfiltered list.
		String filter = dm != null ? "swlx='" + dm + "'" : null;
		JComboBox cb = new JComboBox((Vector)SysPropertyImpl.getProperty(SysProperty.P_SWLX, filter));
		// Disabled when there is nothing, or only one option, to choose from.
		if(cb.getItemCount() <= 1)
			cb.setEnabled(false);
		return cb;
	}

	public static void bindSwlxAndSwyy(JComboBox cbSwlx, JComboBox cbSwyy){
		bindComboCombo(cbSwlx, SysProperty.P_SWYY, "swlx", cbSwyy, null);
	}

	public static void bindSsgsAndGhs(JComboBox cbSsgs, JComboBox cbGhs){
		bindComboCombo(cbSsgs, SysProperty.P_ERP_GYS, "GSH", cbGhs, null);
	}

	public static void bindSsgsAndCk(JComboBox cbSsgs, JComboBox cbERPCkck, JComboBox cbERPRkck) {
		// Both ERP warehouse boxes get the same list, filtered on the CSH column.
		bindComboCombo(cbSsgs, SysProperty.P_ERP_CK, "CSH", cbERPCkck, cbERPRkck);
	}

	private static void bindComboCombo(JComboBox parent, final Integer propertyID,
			final String key, final JComboBox child, final JComboBox childCopy){
		// The parent is cleared before the listener is added, and the old index is reselected at
		// the end. Selecting an already-selected item fires no event, so without the clear the
		// child would not be filled for the current parent value.
		int oldSelectedIndex = parent.getSelectedIndex();
		parent.setSelectedIndex(-1);
		parent.addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent e) {
				boolean combItems = false;
				// The parent's items must be Strings. ClientUtil.getCode turns the item into the
				// value used in the filter.
				String id = (String)e.getItem();
				if(id == null) return;
				// For key "swlx" and code 01, where is swlx='01', and that string is also the
				// cache key.
				String where = key + "='" + ClientUtil.getCode(id) + '\'';
				Vector vec = (Vector)SysPropertyImpl.getProperty(propertyID, where);
				if(vec.size() > 0){
					Object firstRow = vec.get(0);
					// Rows are two-part only when the first row is a List with at least two
					// columns. Then column 0 gives the codes and column 1 the descriptions. For
					// example, [["A01","Name"]] gives codes {"A01"} and descriptions {"Name"}.
					combItems = firstRow instanceof List && ((Vector)firstRow).size() > 1;
				}
				String strCpbh[] = new String[vec.size()];
				String strCpsm[] = combItems ? new String[vec.size()] : null;
				for(int i=0; i < vec.size(); i++){
					Object row = vec.get(i);
					strCpbh[i] = row instanceof List ? ((List)row).get(0).toString() :
										row.toString();
					if(combItems)
						strCpsm[i] = ((List)row).get(1).toString();
				}
				
				if(combItems) {
					((ZCComboBox)child).setItems(strCpbh, strCpsm);
			        if(childCopy != null)
			        	((ZCComboBox)childCopy).setItems(strCpbh, strCpsm);
				}
				else {
					if(child instanceof ZCComboBox) {
						((ZCComboBox)child).setItems(strCpbh);
				        if(childCopy != null)
				        	((ZCComboBox)childCopy).setItems(strCpbh);
					}
					else {
						child.setModel(new DefaultComboBoxModel(strCpbh));
				        if(childCopy != null)
				        	childCopy.setModel(new DefaultComboBoxModel(strCpbh));
					}
				}
				// With more than 8 options nothing is preselected. With 8 or fewer, whatever
				// selection the new items leave in place is kept.
				if(child.getItemCount() > 8) { //选项超出8个时不预选，由用户选择
					child.setSelectedIndex(-1);
			        if(childCopy != null)
			        	childCopy.setSelectedIndex(-1);
				}
			}
		});
		if(oldSelectedIndex >= 0)
			parent.setSelectedIndex(oldSelectedIndex);
	}

	/**
	 * 创建经手人选择/录入组件
	 * @param sbm 经手人选择/录入组件所展示的数据
	 * @return 返回定制好的控件
	 */
	public static JComponent createJsrComboBox(String sbm){
		String srff = ClientUtil.getConfig("srkz.jsr.srff");
		// Any value other than "1", including a missing one, gives the selection box for sbm.
		if("1".equals(srff))
			return new StaffChooseComponent();
		else
		    return createSelection(sbm);
	}
	
	public static JTextField createDjbhInputField(final String tableName) {
        JTextField field = new JTextField(new ValidPrimaryKeyDocument(), null, 20){
            public void paint(Graphics g){
                super.paint(g);
                if(getDocument().getLength() == 0) { //当文本框无内容时,提示自动编号
                    FontMetrics fm = g.getFontMetrics(); 
                    // Baseline example: height 20, leading 0 and descent 3 give 17, and a border
                    // with top inset 2 moves it to 15.
                    int y = getHeight() - fm.getLeading() - fm.getDescent(); //取得fontMetrics,并设置y
                    Border b = getBorder();
                    if(b != null)
                    	y -= b.getBorderInsets(this).top;
                    //画出prompt String .
                    g.drawString("<自动编号>", 1, y);
                }
            }
        };
        // The field is disabled only when tableName is non-null and ckdj.dh.userInput is "0".
        if(tableName != null) //配置为不允许用户录入单号时禁用输入
			if("0".equals(ClientUtil.getConfig("ckdj.dh.userInput")))
				field.setEnabled(false);
		return field;
	}
	public static JTextField createWsdjField() {
		return new ZCDoubleTextField(0, 99999999.999999, 6);
	}
	public static JTextField createTaxRateField() {
		// The lower bound is 0.01, so zero falls outside the range.
		return new ZCDoubleTextField(0.01, 99999.99, 2);
	}
    public static ZCDateTextField createKprqField(String dataStoreTable) {
    	ZCDateTextField field = new ZCDateTextField(12);
    	UserInfoData uid = UserInfoData.single;
    	// A "today" value stored in UserInfoData takes precedence over the client clock.
    	Date today = (Date)uid.get("today");
    	if(today == null)
    		today = new Date();
    	field.setDate(today);
    	if("0".equals(ClientUtil.getConfig("ckdj.rq.userInput"))){
    		field.setEnabled(false);
	    	Purview p = uid.getUserPurview("djrqInpt");
	    	// When date entry is switched off in the config, the djrqInpt purview with bit 1 of
	    	// getQx set turns it back on for this user.
	    	if(p != null && (p.getQx() & 1) == 1)
	    		field.setEnabled(true);
    	}
    	
		return field;
	}
	public static JTextField createLpxxInputField(){
		JTextField ret = new JTextField(12);
        return ret;
	}

	/**
	 * 生成一个条码输入框
	 * @return 输入框对象
	 */
    public static JTextField createBarcodeInput() {
        JTextField ret = new LimitedField(20, 30);
        // Input methods are turned off, so keystrokes go straight into the field as plain
        // characters.
        ret.enableInputMethods(false);
        ret.addFocusListener(TextFocusGainedListener.SINGLETON);
        return ret;
	}

    /**
     * 生成生产日期输入框
     */
    public static JTextField createScrqField() {
        JTextField t = new JTextField(new ScrqDocument(),"",12);
        t.enableInputMethods(false);
        // Swing consults the InputVerifier before focus leaves the field.
        t.setInputVerifier(new ScrqVerifier());
		return t;
	}

    /**
     * 生成有效期字段
     */
    public static JTextField createYxqzField(){
        JTextField field = new ZCIntTextField(100101L, 20551212L, 10);
        return field;
    }

    /**
     * 生成一个验收结果输入项(合格/不合格/部分合格)
     * @return
     */
    public static JComponent createYsjlInput(){
    	JComboBox cb = new JComboBox(new String[]{"合格", "不合格", "部分合格"});
    	cb.setSelectedIndex(-1); //初始化无选项
    	return cb;
    }
    

    public static ZCDateTextField createExpiryDate(){
        ZCDateTextField input = new ZCDateTextField(10);
        input.addFocusListener(new FocusAdapter() {
        	Window tipWindow;
        	public void focusLost(FocusEvent e) {
        		// Any earlier tip is disposed first, so at most one tip window is open at a time.
        		if(tipWindow != null){
        			tipWindow.dispose();
        			tipWindow = null;
        		}
        		if(!e.isTemporary()) {
        			ZCDateTextField input = (ZCDateTextField)e.getComponent();
        			String v = input.getText();
        			String today = ObjectFactory.getToday();
        			// The check compares text, so it orders dates correctly only when the field's
        			// text uses the same fixed-width pattern as getToday. A date equal to today is
        			// rejected as well as an earlier one, and focus is pulled back until it is
        			// fixed.
        			if(v.length() > 0 && v.compareTo(today) <= 0){
        				String tip = "<html><font color=red>输入的日期 "
        					+ v + " 必须晚于当前日期 " + today;
        				tipWindow = ClientUtil.showMessageWindow(input, tip);
    					input.requestFocus();
        			}
        		}
        	}
        }
        );
        return input;
    }

	public static JInternalFrame createInternalFrame(String title) {
        //Create a new internal frame.
        JInternalFrame f = new JInternalFrame(title,
        							true, //resizable
        							true, //closable
        							true, //maximizable
        							true);//iconifiable
        f.pack();
        return f;
	}

    /**
     * 获取集货的渲染器
     * @return 实现 正执行/已完成的切换
     */
    public static ZCRenderer createJhztRenderer(){
    	return new ZCRenderer(new String[]{"1", "2"}, new String[]{"正执行", "已完成"});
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
		// Unfiltered list, cached under a null argument.
		ComboItem[] idAndNames = (ComboItem[])SysPropertyImpl.getProperty(
    			SysProperty.P_STACK_RULE);
    	return new ZCRenderer(idAndNames);
	}

	/**
	 * 创建检验日期输入框
	 * @return
	 */
	public static JTextField createCheckDateField() {
		// Reuses the document-date field, so it gets the same default date and the same config and
		// purview rules.
		return createKprqField("");
	}

	/**
	 * 创建条码相关编号的输入组件
	 */
	public static JComponent createTxmInputComponent() {
		// autoRecord is always on here, so unknown text is always sent to the server.
		return createSelection(ClientUtil.getString("txm"), true);
	}

	/**
	 * 创建托盘号输入框
	 * @return
	 */
    public static JTextField createPalletNoInput() {
    	// Allows 1 to 25 upper-case letters, digits or hyphens, for example "P-0012". The document
    	// length and the column count are both 25.
    	String regex = "[A-Z0-9\\-]{1,25}";
    	JTextField ret = new JTextField(new CaseConvertDocument(regex, 25, Boolean.TRUE), null, 25);
        ret.enableInputMethods(false);
        return ret;
	}

	public enum TYPE_BEGIN_DATE { CALL_TIME, WEEK_FIRST, MONTH_FIRST,
		QUATER_FIRST, YEAR_FIRST, YEASTERDAY,THIS_DAY_OF_LAST_WEEK, THIS_DAY_OF_LAST_MONTH,
		THIS_DAY_OF_LAST_YEAR
	
	}

    /**
     * One instance is created per box and handles both its item and its name events. modelChanging
     * stops it from reacting to selection and model changes it makes itself.
     */
    private static
	class SelectionComboBoxChangeLnr implements ItemListener, PropertyChangeListener {

    	private boolean modelChanging = false;

		@Override
        public void itemStateChanged(ItemEvent e) {
    		// Only SELECTED events are handled, so the DESELECTED event of each change is ignored.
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
            // The cast relies on the box's model being a DefaultComboBoxModel.
            DefaultComboBoxModel model = (DefaultComboBoxModel)cb.getModel(); //当前选项列表
            int index = -1; //精确匹配
            int foundLike = -1; //模糊匹配
            if(!(e.getItem() instanceof ComboItem)){
            	String input = e.getItem().toString().trim().toUpperCase();
	            // Names are scanned from last to first. An exact match breaks with its index, and
	            // otherwise foundLike keeps the first contained match seen, which is the highest
	            // index. If no name contains the text, the same pass runs on ids. A loop that ends
	            // without a break leaves index at -1.
	            for (index = model.getSize()-1; index >= 0 ; index--) {
	                ComboItem item = (ComboItem) (model.getElementAt(index));
	                String name = item.getName().toString().toUpperCase();
	                if(name.indexOf(input)>=0){
	                    if(name.equals(input))
	                    	break;
	                	if(foundLike < 0)
	                    	foundLike = index;
	                }
	            }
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
            // Example: for input "AB" with names "ABC" at 0 and "XAB" at 2, there is no exact
            // match, foundLike is 2, and item 2 is selected.
            if(index < 0) index = foundLike;
            if(index < 0){ //新选项入库
                String selected = e.getItem().toString().trim();
                Xzsrx d = new Xzsrx();
                d.sbm = sbm;
                d.xx = selected;
                // Sends a new Xzsrx with the sbm and the trimmed text to the server.
                ObjectFromServlet ofs = SecureAccesser
                    .commitRequest(16777214, 10,
                       new Object[]{Integer.valueOf(1), d}, false);
                if(ofs.isSuccess()){
                    String sql = "SELECT zjm FROM xzsrx WHERE sbm=? AND xx=?";
                    // The stored zjm is read back from xzsrx to serve as the new item's id.
                    Object zjm = ClientUtil.getSingleField(sql, new Object[]{d.sbm, d.xx});
                    if(zjm == null) //如果不能转换为拼音，则以汉字名称存入
                    	zjm = selected;
                	cb.insertItemAt(new ComboItem(zjm, selected), 0);
                    // Removes the whole P_XLXX entry, so every sbm list is fetched again on next
                    // use.
                    SysPropertyImpl.remove(SysProperty.P_XLXX); //清除缓存
                }
            }
            else if(cb.getSelectedIndex() != index){
            	// The flag makes the SELECTED event from this call return at once instead of being
            	// matched again.
            	modelChanging = true;
            	cb.setSelectedIndex(index);
            	modelChanging = false;
            }
        }

        @Override
		public void propertyChange(PropertyChangeEvent evt) {
            String sbm = (String)evt.getNewValue();
            if("".equals(sbm) || sbm == null)
                return;
			// Reloads the options for the new sbm, as createSelection does.
			ComboItem[] store = (ComboItem[])SysPropertyImpl.getProperty(
	    			SysProperty.P_XLXX, "sbm='" + sbm + "'");
	    	Vector items = store != null ? new Vector(Arrays.asList(store))
	    			: new Vector(1);

			// The finally block resets the flag even if building the model fails. The flag also
			// makes item events fired by setModel and the clearing return early.
			try {modelChanging = true;
				JComboBox cb = (JComboBox)evt.getSource();
				cb.setModel(new DefaultComboBoxModel(items));
				cb.setSelectedIndex(-1);
            }//避免事件递归
            finally {modelChanging = false;}
		}
    	
    }

}
