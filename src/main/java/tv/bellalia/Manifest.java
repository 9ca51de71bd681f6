/*
 * Holds the custom C2D message permission name as a constant.
 */
package tv.bellalia;

public final class Manifest {

    public static final class permission {
    	public static final java.lang.String C2D_MESSAGE = "tv.bellalia.edu.permission.C2D_MESSAGE";
    }

}
