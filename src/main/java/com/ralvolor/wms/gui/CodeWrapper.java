/*
 * Holds a code with its display text and, optionally, the raw row it came from; equality compares
 * only the code.
 */
package com.ralvolor.wms.gui;

import java.util.List;

/**
 * 代码包装类。
 * 
 */
public class CodeWrapper
{
 private List rawData;
 private String strPresentation;
 private String code;

 public CodeWrapper(List rawData, String stringPresentation)
 {
  this.rawData = rawData;
  // The list's first element is taken as the code.
  code = (String)rawData.get(0);
  this.strPresentation = stringPresentation;
 }

 public CodeWrapper(String code)
 {
  this.code = code;
  strPresentation = String.valueOf(code);
 }

 /**
  * Works only after the list constructor; the String constructor leaves rawData null.
  */
 public String getValueAt(int indexField)
 {
  return (String)rawData.get(indexField);
 }

 public String toString()
 {
  return strPresentation;
 }

 public boolean equals(Object arg)
 {
  if(arg instanceof CodeWrapper)
  {
   String other = ((CodeWrapper)arg).code;
   return code == null ? other == null : code.equals(other);
  }
  return false;
 }
 
 public String getCode()
 {
   return code;
 }
}
