/*
 * Library class whose stable static hello method puts a fixed greeting before the name.
 */
package example.lib;

import org.apiguardian.api.API;

@API(status = API.Status.STABLE)
public class Greeting {
    public static String hello(String name) {
        return "Grüß dich, " + name;
    }
}
