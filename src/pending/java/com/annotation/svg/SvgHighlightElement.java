package com.annotation.svg;

import editor.ShapeType;

public class SvgHighlightElement extends SvgOverlayElement {
  public SvgHighlightElement() {
    super();
    // 127 of 255 gives roughly half opacity.
    this.setOpacity(127);
  }

  @Override
  public ShapeType getSignatureType() {
    return ShapeType.Highlight;
  }
}
