package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

/** How web tracks are played: streamed, or downloaded first. */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
