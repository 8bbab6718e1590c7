// Stand-in for the host platform, not the real one.
package com.intellij.testFramework;

import com.intellij.openapi.vfs.VirtualFile;

public class LightVirtualFile extends VirtualFile {
  private final String name;

  public LightVirtualFile(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getPath() {
    return "/" + name;
  }

  @Override
  public boolean isDirectory() {
    return false;
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public byte[] contentsToByteArray() {
    return new byte[0];
  }
}
