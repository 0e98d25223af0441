package cylalio.mobile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

/**
 * Shared resource and helper utilities.
 */
public final class Resources {
    /**
     * Instance exists only to reach getClass() for resource lookup from static methods.
     */
    private static Resources resInstance = new Resources();
    private static Random generator = new Random();

    private Resources() {
    }

    /**
     * Reads the values of a resource.
     * 
     * @param name
     *                location of resource
     * @return the bytes of the resource, or null if it could not be read
     */
    public static byte[] readResource(String name) {
        byte[] returnValue = null;

        // Any failure, including a missing resource, is swallowed and leaves the result null.
        try {
            InputStream value = resInstance.getClass()
                    .getResourceAsStream(name);

            // gather the value
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int b = 0;

            while ((b = value.read(buf)) != -1) {
                bout.write(buf, 0, b);
            }

            returnValue = bout.toByteArray();

            // close and return
            value.close();
        } catch (Exception ex) {
        }

        return returnValue;
    }

    /**
     * Obtains a random number between 0 and the passed number.
     * 
     * @param below
     *                number to compute random value below
     * @return random number
     */
    public static int randomBelow(int below) {
        // Zero or negative bounds return 0, which also avoids a remainder by zero.
        if (below <= 0) {
            return 0;
        }

        int random = 0;

        // nextInt() may be negative, so the remainder lies in -(below-1)..below-1; negating folds
        // it into 0..below-1, e.g. -7 % 5 = -2 gives 2.
        if ((random = generator.nextInt() % below) < 0) {
            random = -random;
        }

        return random;
    }
}
