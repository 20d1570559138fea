/*
 * Single-method callback that reports success as a boolean; StorageFile calls onResult(true) when
 * access is already available.
 */
package app.storage2;

import java.io.Serializable;

public interface ResultCallback extends Serializable {
    public void onResult(boolean success);
}
