/*
 * Empty FileProvider subclass, a distinct class to declare as a content provider.
 */
package com.evvavo.calc

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider() {
}
