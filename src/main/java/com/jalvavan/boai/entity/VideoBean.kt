/*
 * Mutable, serializable playback settings; autoplay and mute start off.
 */
package com.jalvavan.boai.entity

import java.io.Serializable

class VideoBean : Serializable {
    var autoplay = false
    var mute = false
    var current = ""
}
