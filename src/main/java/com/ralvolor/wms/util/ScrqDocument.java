/*
 * Limits a text field to a date typed as digits and dashes, at most ten characters, and completes
 * the input toward yyyy-MM-dd while the user types. Each insert is trimmed and checked against the
 * whole text it would produce, and it is dropped silently if any character breaks the rules.
 * Accepted text is then given dashes and leading zeros where the month or day shape requires them.
 */
package com.ralvolor.wms.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class ScrqDocument extends PlainDocument {   

    public void insertString(int offs, String text,AttributeSet attr)
    throws BadLocationException{
        if (text==null){
           return;
        }
        text=text.trim(); //忽略左右空格字符
        int lengthBefore = getLength();
        // Inserts that start at offset 10 or later, or that would make the text longer than ten
        // characters, are ignored.
        if(!((offs < 10)&& 
            (lengthBefore + text.length() <= 10))){
            return;
        }
        // The would-be text is built first, so the checks see the whole result rather than only
        // the inserted part.
        StringBuffer newText=new StringBuffer(getText(0,lengthBefore));
        newText.insert(offs,text);
        int len=newText.length();
        //验证要插入的数据在插入后是否与指定格式一致
        
        for (int i = 0; i < len; i++) {
            char c = newText.charAt(i);
            // Digits may appear anywhere; a dash is allowed only at index 4 or later and never
            // next to another dash.
            if (!((c >= '0') && (c <= '9') || (c=='-'&&
                        (!( i>0&&(newText.charAt(i-1)=='-'||
                    (i+1<len&&newText.charAt(i+1)=='-'))))&&
                    i>=4))) {
                return;
            }
        }
        //到此表示输入数据合法
        super.insertString(offs,text,attr);
        //规范“月”“天”输入数据的位数
        if(len>4&&len<10){
            for(int i=4;i<len;i++){
                char c=newText.charAt(i);
                // For example, typing 20245 puts a dash at index 4 (2024-5), then the month digit
                // 5 gets a leading 0 (2024-05), and the final step below appends a dash, giving
                // 2024-05-.
                if((i==4||i==7)&&(c>='0'&&c<='9')){  //正位加-符号
                    super.insertString(i,"-",attr);
                    newText.insert(i,'-');
                    len++;
                }else if(i==5&&c>='2'){  //月 2-9
                    super.insertString(i,"0",attr);
                    newText.insert(i,'0');
                    len++;
                }else if(i==8&&c>='4'){  //日 4-9 
                    super.insertString(i,"0",attr);
                    newText.insert(i,'0');
                    len++;
                }else if(i==6&&c=='-'&&newText.charAt(i-2)=='-'){
                    //月份只有一位时补0
                    super.insertString(i-1,"0",attr);
                    // For example, 2024-1- becomes 2024-01-.
                    newText.insert(i-1,'0');
                    len++;
                }
            }
        }
        //自动增加'-'符号
        if(len==4||len==7){
            // At four or seven characters the year or the month is complete, so the next dash is
            // appended; typing 2024 gives 2024-.
            super.insertString(len,"-",attr);
        }
    }
}
