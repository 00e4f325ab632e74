/*
 * Static helpers for WMS client code. They flatten vectors, turn strings into numbers and compare
 * them, derive table names from view names, and reformat old cell numbers. Two of them wire text
 * fields so that a piece count or a total is computed from the other fields.
 */
package com.ralvolor.wms.util;

import com.solrinix.swing.Calculator;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Vector;

import javax.swing.JTextField;

/**
 * 提供了关于WMS系统的一批工具方法。支持数据的转换。
 * 
 */
public class ToolKit {
    
    /**
     * 将给定的二维向量(Vector of Vector)转换成一维向量。
     * 在原向量中将每个元素替换为其第一个元素。
     * @param twoDimensionVector
     * @return
     */
    public static Vector toOneDimension(Vector twoDimensionVector){
        // The passed vector is changed in place and the same instance is returned; each element
        // must be a non-empty Vector, or a cast or index exception is thrown.
        for(int i=0;i<twoDimensionVector.size();i++){
            twoDimensionVector.set(i,((Vector)twoDimensionVector.get(i)).get(0));
        }
        return twoDimensionVector;
    }
    
    public static boolean isXNotGreaterThanY(String x,String y){
        // Null or empty strings count as 0, so ("", "5") gives true; non-numeric text throws
        // NumberFormatException.
        if(convertFrom(x)<=convertFrom(y)){
            return true;
        }else{
            return false;
        }
    }
    
    public static boolean decimalEqual(Object a,Object b){
        try{
            // Each argument is compared through its toString, so Double 1.0 and the string "1" are
            // equal; non-numeric text yields false.
            if(convertFrom(a.toString())==convertFrom(b.toString())){
                return true;
            }else{
                return false;
            }
        }catch(NumberFormatException ex){
            return false;
        }
    }
    
    /**
     * 从字符串转换数字。
     * @param x  为null或空字符串则返回0
     * @return
     */
    public static double convertFrom(String x){
        // Text made only of spaces is not treated as empty, and parseDouble throws
        // NumberFormatException for it.
        return x!=null&&x.length()>0?Double.parseDouble(x):0;
    }
    
    /**
     * 从Object转换为Double对象。
     * @param x
     * @return
     */
    public static Double convertFrom(Object x){
        // Returns null for null, for blank strings and for any type other than String or Double,
        // such as an Integer.
        if(x!=null){
            if(x instanceof String&&((String)x).trim().length()>0){
                return Double.valueOf((String)x);
            }else if(x instanceof Double){
                return (Double)x;
            }
        }
        return null;
    }
    
    /**
     * 从视图名转换为表名。
     * @param view
     * @return
     */
    public static String getTableName(String view){
        // Removes a trailing _v, so stock_v becomes stock; any other name is returned unchanged.
        return view.endsWith("_v")?view.substring(0,view.length()-2):view;
    }

    /**
     * 当<code>txtTotal</code>失去焦点，且<code>txtTotal</code>和<code>txtAmountPerPiece</code>
     * 都不为空时执行计算，结果为总数除以每一件物品的数量（向上取整），设置到<code>txtPieceStore</code>中。
     * <br>
     *例子：txtTotal里有140参数，每一件的数量为10，则计件结果为14
     */
    public static void autoComputePiece (final JTextField txtTotal , final JTextField txtAmountPerPiece , final JTextField txtPieceStore){
        // Each call adds another listener, so calling it twice on the same field computes twice.
        txtTotal.addFocusListener(new FocusAdapter(){

            public void focusLost(FocusEvent e) {
                String sl=txtTotal.getText();

                String jzl=txtAmountPerPiece.getText();
                //数量除以每件数量并向上取整，作为件数
                if(
                    sl.length()>0 &&
                    jzl.length()>0)
                {
                    // With 145 and 10, 14.5 is rounded up to 15; a per-piece amount of 0 gives
                    // Infinity, which the int cast turns into Integer.MAX_VALUE.
                    txtPieceStore.setText(Integer.toString((int)Math.ceil(convertFrom(sl)/convertFrom(jzl))));
                }
            }
        });
    }    
    /**
     * 将老版本的单元号格式为新的指定格式：如"1-1-70011"转换为"01170011"这种格式。 这样方便于单元格按字符串排序。
     * @param oldCellNo
     * @return
     * @throws java.lang.IllegalArgumentException
     */
    public static String convertOldCellNoFormat(String oldCellNo) throws IllegalArgumentException{
        // With 1-1-70011 the dashes are at 1 and 3, so the result is "0"+"1"+"1"+"70011" =
        // 01170011; text without two separate dashes is returned as is.
        String kwbh=oldCellNo;
        int firstDash=kwbh.indexOf('-'),lastDash=kwbh.lastIndexOf('-');
        if(firstDash>0&&lastDash>firstDash){
            kwbh=(firstDash==1?"0":"")+kwbh.substring(0,firstDash)+
                kwbh.substring(firstDash+1,lastDash)+
                kwbh.substring(lastDash+1);
        }
        return kwbh;
    }

    /**
     * The Calculator object is not kept here.
     */
    public static void autoComputeAmount (final JTextField txtTotal , final JTextField txtAmountPerPiece , final JTextField txtPieceStore){
            //件数乘以每件数量，结果设置到总数上。
        new Calculator(
                new JTextField[]{txtPieceStore,txtAmountPerPiece},
                txtTotal,
                "%0*%1");
    }

}
