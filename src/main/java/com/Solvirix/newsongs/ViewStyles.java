package com.Solvirix.newsongs;

/**
 * The attributes that the app's own views read, by view.
 */
final class ViewStyles {

  static final class Styleable {
    /** aspectFlags, heightRatio, ratioParent and widthRatio, at the indices that the view reads. */
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
  }
}
