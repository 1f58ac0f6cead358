// Stand-in for the Capacitor bridge's permission state (see README).
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    PROMPT
}
