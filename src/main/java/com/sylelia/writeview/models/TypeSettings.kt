/*
 * Mutable text style state where each field stays null until set. The nested enum tags the kind of
 * text change with a fixed integer code.
 */
package com.sylelia.writeview.models

class TypeSettings {

    var fontName: String? = null
    var fontSize: Int? = null
    var text: String? = null
    var textAlignment: Int? = null


    enum class TextChangeType constructor(var textChangeType: Int) {
        FONT_SIZE_CHANGED(1),
        FONT_FAMILY_CHANGED(2),
        TEXT_CHANGED(3);

        /**
         * Returns the enum's code, e.g. 2 for FONT_FAMILY_CHANGED.
         */
        fun value(): Int {
            return textChangeType
        }

    }
}
