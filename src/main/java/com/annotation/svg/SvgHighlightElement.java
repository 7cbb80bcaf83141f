/*
 * Path element that starts at opacity 127 and reports the Highlight signature type.
 */
package com.annotation.svg;

import annotation.ElementType2;

public class SvgHighlightElement extends PathElement {
  public SvgHighlightElement() {
    super();
    this.setOpacity(127);
  }

  @Override
  public ElementType2 getSignatureType() {
    return ElementType2.Highlight;
  }
}
