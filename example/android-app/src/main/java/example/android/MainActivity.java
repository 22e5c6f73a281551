/*
 * Android-style activity class whose title is the library greeting for "android".
 */
package example.android;

import example.lib.Greeting;

public class MainActivity {
    public String title() {
        return Greeting.hello("android");
    }
}
