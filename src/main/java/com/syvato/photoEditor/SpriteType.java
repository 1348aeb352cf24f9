/*
 * Sprite kinds, kept per sprite and read through getTypeOfSprite.
 */
package com.syvato.photoEditor;

public enum SpriteType {
  GLASS, MUSTACHE, BUBBLE
}
