/*
 * Expects both ApplicationRegistry lookups with arguments 22, 0 and 1 to throw. assertThrows with
 * Exception.class accepts any exception subtype.
 */
package com.pv.scrapi.mpbsereaderapi.html;

import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationRegistryTest {

    @Test
    public void placeholderValuesAreNotFoundWhileTheirDataIsHidden() {
        assertThrows(Exception.class, () -> ApplicationRegistry.getValue(22, 0, 1));
        assertThrows(Exception.class, () -> ApplicationRegistry.getImage(22, 0, 1));
    }
}
