/*
 * Empty FileProvider subclass; all behavior comes from FileProvider.
 */
package com.ralribex;

import androidx.core.content.FileProvider;

public class RalriBexFileProvider extends FileProvider {
}
