/*
 * Callback for adding a sprite of a given type, resources and colour.
 */
package com.syvato.photoEditor;

public interface SpriteAddable {
  public void addSprite(boolean isStanding, SpriteType type, int standard, int flashing, int color);
}
