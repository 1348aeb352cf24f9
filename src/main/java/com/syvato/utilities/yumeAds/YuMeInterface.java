/*
 * Declares an empty class with no members.
 */
package com.syvato.utilities.yumeAds;

public class YuMeInterface {
}
