/*
 * A vendor code chooser that extends CodeChooseSupport with table "gysxx", key column "dm", six
 * display columns and the filter "sfyx=1". setCode first asks the database whether the vendor with
 * that code has any of seven expiry-date columns on or before today. If one has, it shows a
 * message and clears the code instead of accepting it. The getters return the component bound to
 * each display column, and getCodeAndNameFields places the code field and the name field side by
 * side for forms.
 */
package com.ralvolor.wms.gui;

import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;
import com.solrinix.swing.ZCFixPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 用于选择供应商信息的字段，由供应商代号选择框和名称显示字段组成。
 *
 */
public final class VendorChooseComponent extends CodeChooseSupport {
	/**
	 * Defaults to direct input mode, so the "mc" component is an editable JTextField.
	 */
	public VendorChooseComponent() {
		this(true);
	}
   
    /**
     * 创建选择供应商的字段。
     * @param directInputable 直接输入模式标志。
     */
	public VendorChooseComponent(boolean directInputable) {
        // The column-name array and the component array are paired by index, so reordering or
        // adding an entry in one needs the same change in the other; the getters below look
        // components up by these same names.
        super("gysxx", "dm", directInputable,
                new String[]{"mc", "txdz", "khyh", "yhzh", "shuihao", "ywy"},
                new JComponent[]{
                    directInputable ? 
                        new JTextField(40) :
                        ObjectFactory.createReadableField(40),//"mc"供应商名称
                    ObjectFactory.createReadableField(40),//"txdz"通讯地址
                    ObjectFactory.createReadableField(40),//"khyh"开户银行
                    ObjectFactory.createReadableField(30),//"yhzh"银行账号
                    ObjectFactory.createReadableField(30),//"shuihao"税号
                    ObjectFactory.createReadableField(10)//"ywy"业务员
                },
        "sfyx=1"
        );
    }
    // 选定供应商的证照有效期已到期时提示并清空代号
    @Override
    public void setCode(String newCode) {
        // The query returns a row only if at least one of the seven date columns is on or before
        // today, so today is bound to all seven placeholders after the code itself.
        String today = ObjectFactory.getToday();
        String sql = "SELECT xkzyxq,yyzzyxq,zlzsyxq,zlbzxyyxq,swdjzyxq,zzjgdmzyxq,wtsyxq\nFROM gysxx WHERE dm=?\nAND (xkzyxq<=? OR yyzzyxq<=? OR zlzsyxq<=? OR zlbzxyyxq<=? OR swdjzyxq<=? OR zzjgdmzyxq<=? OR wtsyxq<=?)";
        Map<String,String> fieldValues = ClientUtil.getSingleRow(sql, new Object[]{newCode,today, today, today, today, today, today, today});
        // When the helper returns null, no expiry condition was met and the code is accepted
        // unchanged.
        if (fieldValues != null) {
            for(Iterator<Map.Entry<String,String>> fieldAndValues = fieldValues.entrySet().iterator(); fieldAndValues.hasNext();){
            	Map.Entry<String,String> one = fieldAndValues.next();
            	String v = one.getValue();
                // The row only says that some date has expired, so each column is checked again to
                // find which one; empty values are skipped. The comparison is a lexicographic
                // string compare, so it orders dates only when both sides use the same
                // fixed-width, most-significant-first format.
                if (v.length() > 0 && v.compareTo(today) <= 0) {
                    StringBuilder tip = new StringBuilder("选定供应商的");
                    // The column key is turned into a display label through ClientUtil.getString
                    // before it goes into the message.
                    tip.append(ClientUtil.getString(one.getKey()));
                    tip.append("(").append(v).append(")已经到期。");
                    ZCFixPanel.showMessageDialog(getCodeField(),tip.toString());
                    // Only the first expired column met in the map's iteration order is reported;
                    // clearing goes through super so this expiry check is not run again on the
                    // empty code.
                    super.setCode("");
                    return;
                }
            }
        }
        super.setCode(newCode);
    }
    //@return JTextField 供应商名称输入框。
    public JTextField getNameField() {
        return (JTextField)getFieldValueShowComponent("mc");
    }
    //@return JComponent 通讯地址输入框。
    public JComponent getAddrField() {
        return getFieldValueShowComponent("txdz");
    }
    //@return JComponent 开户银行输入框。
    public JComponent getKhyhField() {
        return getFieldValueShowComponent("khyh");
    }
    //@return Component 银行账号输入框。
    public Component getYhzhField() {
        return getFieldValueShowComponent("yhzh");
    }
    //@return JComponent 税号输入框。
    public JComponent getTaxNoField() {
        return getFieldValueShowComponent("shuihao");
    }
    //@return JComponent 业务员输入框。
    public JComponent getYwyField() {
        return getFieldValueShowComponent("ywy");
    }
    //获取代号及名称输入框部件
    //@return Component 代号及名称输入框。
    public Component getCodeAndNameFields() {
        // A 5-pixel horizontal gap; the code field sits at the line start and the name field takes
        // the centre and the remaining width. Adding them here removes them from any container
        // they were in before.
        JPanel p = new JPanel(new BorderLayout(5,0));
        p.add(getCodeField(), BorderLayout.BEFORE_LINE_BEGINS);
        p.add(getNameField());
        // Pinning the minimum size to the preferred size stops layouts from squeezing the pair
        // below its natural width.
        p.setMinimumSize(p.getPreferredSize());
        return p;
    }

}
