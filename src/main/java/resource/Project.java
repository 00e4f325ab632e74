/*
 * Default bundle; its class name has no '_', so rows are looked up under locale
 * "resource.Project".
 */
package resource;

public class Project extends Project_zh_CN {
}
