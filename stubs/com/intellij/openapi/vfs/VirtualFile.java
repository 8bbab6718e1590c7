// Stand-in for the host platform, not the real one.
package com.intellij.openapi.vfs;

import java.io.IOException;

public abstract class VirtualFile {
  public abstract String getName();

  public abstract String getPath();

  public abstract boolean isDirectory();

  public abstract boolean isValid();

  public abstract byte[] contentsToByteArray() throws IOException;
}
