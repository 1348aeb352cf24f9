/*
 * Callback fired when the user touches a sprite down, selecting it.
 */
package com.syvato.photoEditor;

public interface OnSpriteSelectListener {
  public void OnSpriteSelect(Sprite sprite);
}
