/*
 * Receives one boolean telling whether the requested storage access was granted.
 */
package app.storage;

import java.io.Serializable;

public interface AccessCallback extends Serializable {
    void onAccessResult(boolean granted);
}
