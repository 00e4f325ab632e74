/*
 * Builds ListResourceBundle contents from sys_string_resource rows filtered by a locale taken from
 * the runtime class name, so subclasses reuse it.
 */
package resource;

import java.util.ListResourceBundle;

public class Project_zh_CN extends ListResourceBundle
{
    protected Object[][] getContents()
    {
      // The locale is taken from the class name suffix after the first '_'
      String clsname = getClass().getName();
      int pos = clsname.indexOf( '_' );
      // For resource.Project_zh_CN this gives zh_CN, since the package name has no '_'.
      String locale = pos >= 0 ? clsname.substring( pos + 1 ) : clsname;
      java.util.List map = com.ralvolor.wms.util.ObjectFactory.getItems( "sys_string_resource", "id,caption", "locale='" + locale + "'" );
      // The empty rows are placeholders; the loop replaces each one.
      Object[][] ret = new Object[ map.size() ][0];
      for( int n = ret.length - 1; n >= 0; n-- )
      {
          java.util.List item = (java.util.List)map.get(n);
          // Each row becomes an {id, caption} pair, which is the key/value form ListResourceBundle
          // expects.
          ret[n] = item.toArray();
      }
      return ret;
    }  	
}
