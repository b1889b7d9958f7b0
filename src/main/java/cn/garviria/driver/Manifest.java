/*
 * Holds permission names as string constants, so code can refer to each one by field.
 */
package cn.garviria.driver;

public final class Manifest {
    
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
        public static final String book="cn.com.bravono.taxi.permission.book";
    }
}
