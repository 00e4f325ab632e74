/*
 * Checks a date field on focus change, accepting empty text, a year and month with or without a
 * trailing dash, or a full date. When the dashes sit where expected, the text must also be a real
 * calendar date.
 */
package com.ralvolor.wms.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

class ScrqVerifier extends InputVerifier{
    /**
    * 长度须为0、7、8或10；分隔符位置正确时，还须是有效的日期。
    */
    public boolean verify(JComponent input) {
        JTextField txtInput=(JTextField)input;
        int len=txtInput.getDocument().getLength();
        boolean passed=len==0||len==7||len==8||len==10;  //0或7或8或10
        
        if(passed&&len>0){
            String txt=txtInput.getText();
            // Both dash positions are needed to tell yyyy-MM from yyyy-MM- and yyyy-MM-dd.
            int firstSep=txt.indexOf('-'),secondSep=txt.lastIndexOf('-');
            //正确的格式为：xxxx-xx[-]， 二者中必有一个
            if(
                (firstSep==4)&&(
                (secondSep==firstSep&&len==7)||
                (secondSep-firstSep==3&&(len>7)))
                ){
                //正确的格式为：xxxx-xx[-xx]，二者中必有一个
                String dateFormat=len==10?"yyyy-MM-dd":(len==8?"yyyy-MM-":"yyyy-MM");
                try{
                    SimpleDateFormat sdf=new SimpleDateFormat(dateFormat);
                    Date d=sdf.parse(txt);
                    String realDay=sdf.format(d);
                    // Formatting the parsed date again and comparing it with the input rejects
                    // values that lenient parsing rolls over; for example, 2024-02-30 parses to a
                    // March date that formats as 2024-03-01.
                    passed=realDay.equals(txt);
                }catch(ParseException e){
                }
            }
        }
        return passed;
    }
}
