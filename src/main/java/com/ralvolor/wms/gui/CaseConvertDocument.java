/*
 * Plain text document that filters each insertion: it trims text past an optional length limit,
 * optionally converts its case, then accepts it only if an optional regex matches the inserted
 * text.
 */
package com.ralvolor.wms.gui;

import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class CaseConvertDocument extends PlainDocument {
    
    private Pattern pattern;
    
    private int maxLength;//0:不限制
    
    private Boolean convertToUpperCase = Boolean.TRUE;
    
    public CaseConvertDocument(Boolean convertToUpperCase){
        this.convertToUpperCase = convertToUpperCase;
    }
    
    public CaseConvertDocument(String regex,int maxLength,Boolean convertToUpperCase){
        this.convertToUpperCase = convertToUpperCase;
        this.pattern = Pattern.compile(regex);
        this.maxLength = maxLength;
    }
    
    public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException{ 
        if (this.maxLength > 0){
            // E.g. with limit 10, length 8 and "abcd" inserted, diff is -2, so only "ab" is kept;
            // if the document is already full, the insert is dropped.
            int diff = this.maxLength - (getLength() + text.length());
            if (diff < 0){
                if (-diff >= text.length()) return;//全部超出
                //部分超出
                text = text.substring(0, text.length() + diff);
            }
        }
        // A null flag leaves the case unchanged.
        if (convertToUpperCase != null){
            text = convertToUpperCase ? text.toUpperCase() : text.toLowerCase();
        }        
        if (this.pattern == null){
            super.insertString(offset, text, attributes);            
        }else{//控制输入格式则要比较才能插入
            // Only the inserted fragment is matched, not the whole document, and a non-match is
            // dropped silently.
            if (pattern.matcher(text).matches()){
                super.insertString(offset, text, attributes);
            }
        }
    }
}
