package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

/** Resource ids the library views read, taken from the generated R. */
final class LibraryR {
    static final class styleable {
        /** Indices: 0 adjust, 1 heightRatio, 2 parentId, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
