/*
 * Null checks for object arrays: hasNull scans until it meets the first null element, and isEmpty
 * treats a null or zero-length array as empty.
 */
package app.device;

public class ArrayUtils {
    //判断是否有空值
    public static boolean hasNull(Object[] objects) {
        for (Object obj : objects) {
            if (obj==null) {
                return true;
            }
        }
        return false;
    }
    //判断是否为空
    public static boolean isEmpty(Object[] objects){
        return objects == null || objects.length == 0;
    }
}
