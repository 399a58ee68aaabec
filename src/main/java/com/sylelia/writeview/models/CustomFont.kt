/*
 * Pairs a font's name and file path with two separate arrays of sizes, old and current.
 */
package com.sylelia.writeview.models

class CustomFont constructor(val name: String,
                             val fontPath: String,
                             val oldSizes: IntArray,
                             val sizes: IntArray)
