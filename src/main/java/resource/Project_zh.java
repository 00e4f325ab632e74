/*
 * Inherits the table lookup, so its rows load under locale "zh".
 */
package resource;

public class Project_zh extends Project_zh_CN {
}
