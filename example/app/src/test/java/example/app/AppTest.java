/*
 * JUnit 5 test that only checks that an App instance can be constructed.
 */
package example.app;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class AppTest {
    @Test
    void greets() {
        Assertions.assertNotNull(new App());
    }
}
