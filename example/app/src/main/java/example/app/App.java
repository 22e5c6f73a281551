/*
 * Command-line entry point that prints the library greeting for "app" to standard output.
 */
package example.app;

import example.lib.Greeting;

public class App {
    public static void main(String[] args) {
        System.out.println(Greeting.hello("app"));
    }
}
