/*
 * Defines the int codes for page actions as a source-only IntDef, so lint can flag int values
 * outside these six constants where the annotation is used.
 */
package com.lorrafen.consent.model;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({
        PageActionEvent.POSITIVE,
        PageActionEvent.OPTIONS,
        PageActionEvent.NEGATIVE,
        PageActionEvent.LINK_CLICK,
        PageActionEvent.OPEN,
        PageActionEvent.CLOSED
})
@Retention(RetentionPolicy.SOURCE)
public @interface PageActionEvent {
    int POSITIVE = 100;
    int NEGATIVE = 200;
    int OPTIONS = 101;
    int LINK_CLICK = 300;
    int OPEN = 1;
    int CLOSED = 2;
}
