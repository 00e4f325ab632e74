/*
 * Filters text typed or pasted into the category code field. It trims the text, drops each
 * character that is not an ASCII digit or letter once uppercased, uppercases the rest, and ignores
 * any insert that would make the whole content longer than two characters.
 */
package com.ralvolor.wms.base.client;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

//物资类别
class WzlbDocument extends PlainDocument
    {
    public void insertString(int offs, String text, AttributeSet a)
          throws BadLocationException
    {
      //去除非法字符： 非(0-9,A-Z,a-z)-->(A-Z)
      int length = (text != null) ? (text = text.trim()).length() : 0;
      if ( 0 == length )
        return;
      char[] array = null;
      // Scanning backwards keeps the indexes below i valid. The first bad character copies the
      // text on both sides of it into array, and later ones shift array left. For "a-b", '-' at
      // index 1 gives ['a','b'], which ends up as "AB".
      for (int i = length - 1; i >= 0; i--)
      {
        char c = Character.toUpperCase(text.charAt(i));
        boolean ok = (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z');
        if (!ok)
        {
          if (null == array)
          {
            array = new char[length - 1];
            text.getChars(0, i, array, 0);
            text.getChars(i + 1, length, array, i);
          }
          else
          {
            System.arraycopy(array, i + 1, array, i, length - i - 1);
          }
          --length;
        }
      }
      if ( 0== length )
        return;
      text = (null != array) ? new String(array, 0, length).toUpperCase()
          : text.toUpperCase();
      if ((length + getLength()) > 2)// 字符串增长后，长度大于2就认为非法
        return;
      try
      {
        super.insertString(offs, text, a);
      }
      catch (Exception ex)
      {
        Toolkit.getDefaultToolkit().beep();
      }
    }
    }
