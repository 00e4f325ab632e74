/*
 * A staff picker made of a code field and a disabled name field, exchanging its value as one
 * "code|name" string. Leaving the code field runs a verifier that looks up the name for the code
 * and keeps focus on failure. Double-clicking either field opens a chooser dialog instead.
 * lastCodeVerified and lastVerifyPassed are shared by the verifier, the chooser and setText, so a
 * code placed by the chooser or by setText is accepted without another lookup.
 */
package com.ralvolor.wms.gui;

import com.ralvolor.wms.util.ClientUtil;
import com.solrinix.swing.ZCFixPanel;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public final class StaffChooseComponent extends JLabel
{
	private final JTextField txtCode = new JTextField(10);
	private final JTextField txtName = new JTextField(8);
	private final String sqlToFetchNameByCode = "SELECT ryxm FROM ryxx\nWHERE rygh=?";
	/**
	 * Code from the last lookup, chooser pick or setText, paired with lastVerifyPassed as a
	 * one-entry result cache.
	 */
	private String lastCodeVerified = "";
	private boolean lastVerifyPassed = true;
	
	public StaffChooseComponent()
	{
		super.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 1));
		add(txtCode);
		add(txtName);
		txtName.setEnabled(false);
		txtCode.setToolTipText("直接输入工号或双击弹出选取界面");
		txtCode.setInputVerifier(new 
				InputVerifier()
				{
					public boolean verify(JComponent input)
					{
						String code = txtCode.getText().trim();
						if (code.length() > 0)
						{
							// An unchanged code returns the earlier result with no query, so
							// tabbing in and out does not re-query.
							if (lastCodeVerified.equals(code))
								return lastVerifyPassed;
							lastCodeVerified = code;
							txtName.setText("");
							String name = ClientUtil.getSingleField(sqlToFetchNameByCode, code);
							// A null or empty name means the code is unknown: the text is selected
							// in red and returning false keeps focus in the field.
							if (name == null || name.length() == 0)
							{
								txtCode.selectAll();
								txtCode.setSelectionColor(Color.red);
								lastVerifyPassed = false;
								return false;
							}
							txtName.setText(name);
						}
						else if (txtName.getDocument().getLength() > 0)
							txtName.setText("");
						// Restores the normal selection colour after a red failure.
						txtCode.setSelectionColor(txtName.getSelectionColor());
						lastVerifyPassed = true;
						return true;
					}
				}
		);
		MouseAdapter ma = new MouseAdapter()
		{
			public void mouseClicked(MouseEvent me) 
			{
				if (me.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(me))
				{
					ChoosePane cp = new ChoosePane("gzdw", new Object[]{"ryxm", "rygh"}, "ryxx");
					cp.setDefaultFilter("sfyx=1");
					ZCFixPanel.showWithDialog(txtCode, "人员选择输入", true, cp);
					Map<String, String> selected = cp.getSelectedRowData();
					if (selected != null)
					{
						// Marking the picked code as verified stops the verifier from querying it
						// again when focus leaves.
						lastCodeVerified = selected.get("rygh");
						lastVerifyPassed = true;
						txtCode.setText(lastCodeVerified);
						txtName.setText(selected.get("ryxm"));
					}
				}
			}
		};
		txtCode.addMouseListener(ma);
		txtName.addMouseListener(ma);
	}
	
	public void updateUI()
	{
		
	}
	
	public void setText(String codeAndName)
	{
		// The JLabel constructor calls setText before this class's field initializers have run, so
		// txtCode can still be null here.
		if (txtCode == null)
			return;

		if (codeAndName == null || codeAndName.length() == 0)
		{
			lastCodeVerified = "";
			txtName.setText("");
		}
		else
		{
			// Text before the first '|' is the code and the rest is the name, e.g. "1001|Li" gives
			// code 1001 and name Li; "1001" alone clears the name.
			int	separatorIndex = codeAndName.indexOf('|');
			if (separatorIndex >= 0)
			{
				lastCodeVerified = codeAndName.substring(0, separatorIndex);
				txtName.setText(codeAndName.substring(1+separatorIndex));
			}
			else
			{
				lastCodeVerified = codeAndName;
				txtName.setText("");
			}
		}
		txtCode.setText(lastCodeVerified);
		lastVerifyPassed = true;
	}
	
	public String getText()
	{
		String code = txtCode.getText().trim();
		// An empty code yields "" even if a name is shown; otherwise a blank name still gives a
		// trailing bar, e.g. "1001|".
		if (code.length() == 0)
			return "";
		String name = txtName.getText().trim();
		return new StringBuilder(code).append('|').append(name).toString();
	}
}
