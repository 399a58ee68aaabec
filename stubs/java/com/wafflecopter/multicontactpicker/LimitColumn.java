// Stand-in for MultiContactPicker (com.github.broakenmedia, not served by any registry): which contacts the picker lists; NONE lists them all.
package com.wafflecopter.multicontactpicker;

public enum LimitColumn {
    NONE
}
