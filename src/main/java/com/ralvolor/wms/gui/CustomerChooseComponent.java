/*
 * Code-based picker preset for the "khxx" table keyed by "dm", showing the "mc" and "ssbsc"
 * fields. Its accessors fetch the display component that CodeChooseSupport registered for a field
 * name.
 */
package com.ralvolor.wms.gui;

import com.ralvolor.wms.util.ClientUtil;
import com.ralvolor.wms.util.ObjectFactory;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/*CodeChooseSupport (及相关类)是 "通过编码选择相关项纪录(同时显示其名称、电话或类似次要属性值)" 这一客户端功能的一个通用实现。 */

public final class CustomerChooseComponent extends CodeChooseSupport
{
	public CustomerChooseComponent()
	{
		this(true);
	}

	/**
	 * Defaults the filter to "sfyx=1". Every constructor passes the filter through
	 * ClientUtil.appendViewableCustomerTypeFilter on the "khlx" column.
	 */
	public CustomerChooseComponent(boolean directInputable)
	{
		this(directInputable, "sfyx=1");
	}

	public CustomerChooseComponent(boolean directInputable, String filter)
	{
		// The name field is an editable JTextField only when direct input is allowed; otherwise
		// both shown fields come from ObjectFactory.createReadableField.
		super("khxx"
				, "dm"
				, directInputable
				, new String[]{"mc", "ssbsc"}
				, new JComponent[]{directInputable ? new JTextField(40):ObjectFactory.createReadableField(40), ObjectFactory.createReadableField(10)}
				, ClientUtil.appendViewableCustomerTypeFilter("khlx", filter));
	}

	public void setCode(String newCode)
	{
		super.setCode(newCode);
	}

	public JTextField getNameField()
	{
		return((JTextField)getFieldValueShowComponent("mc")); //别名:客户名称
	}

	public JComponent getAddrField()
	{
		return getFieldValueShowComponent("dzhdh");
	}
	public JComponent getKhyhField()
	{
		return getFieldValueShowComponent("khyh");
	}
	public Component getYhzhField()
	{
		return getFieldValueShowComponent("yhzh");
	}

	public JComponent getTaxNoField()
	{
		return getFieldValueShowComponent("shuihao"); //别名：税号
	}

	public JComponent getFhdzField()
	{
		return getFieldValueShowComponent("fhdz");
	}
	public JComponent getFhdLxdhField()
	{
		return getFieldValueShowComponent("fhdlxdh");
	}
	public JComponent getYsfsField()
	{
		return getFieldValueShowComponent("ysfs");
	}
	public JComponent getYwyField()
	{
		return getFieldValueShowComponent("ywy");
	}
	public String getSsbsc()
	{
		return((JTextField)getFieldValueShowComponent("ssbsc")).getText();
	}


	/**
	 * The name field is toggled too, so an editable name field follows the code field's state.
	 */
	public void setEnabled(boolean yes)
	{
		super.setEnabled(yes);
		getNameField().setEnabled(yes);
	}

	/**
	 * Builds a new panel on each call, with the code field leading and the name field filling the
	 * rest. The minimum size is pinned to the preferred size so layouts do not shrink it.
	 */
	public Component getCodeAndNameFields()
	{
		JPanel p = new JPanel(new BorderLayout(5, 0));
		p.add(getCodeField(), BorderLayout.LINE_START);
		p.add(getNameField());
		p.setMinimumSize(p.getPreferredSize());
		return p;
	}

}
