/*
 * Holds four fixed groups of integer ids, for menus, tabs, dialogs and attributes, as public
 * static arrays that other code reads directly.
 */
package app.ids;

public final class ResourceIds {
  public static final int[] menuIds = {
    2130968938,
    2130968980,
    2130969008,
    2130969433,
  };
  public static final int[] tabIds = {
    2130968921,
  };
  public static final int[] dialogIds = {
    2130969009,
    2130969010,
  };
  public static final int[] attrIds = {
    2130968807,
    2130968934,
    2130968959,
    2130969219,
    2130969255,
    2130969257,
    2130969258,
    2130969260,
    2130969261,
    2130969295,
  };
}
