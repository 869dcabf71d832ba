/*
 * Lets an implementer receive back presses and hand a boolean result back to the caller.
 */
package com.pelvara.sender;

public interface ActivityEvents {
    boolean onBackPressed();
}
