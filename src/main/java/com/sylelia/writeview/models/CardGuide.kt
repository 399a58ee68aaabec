/*
 * Immutable value holding a level, a url and a count, with data-class equality and copy.
 */
package com.sylelia.writeview.models

data class CardGuide(val level: Int,
                     val url: String,
                     val count: Int)
