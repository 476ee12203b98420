/*
 * Subclasses the androidx FileProvider without adding anything, so it inherits all of
 * FileProvider's URI handling unchanged.
 */
package dradelor.sdk.support.box_install.update;

import androidx.core.content.FileProvider;

public class BoxFileProvider extends FileProvider {
}
