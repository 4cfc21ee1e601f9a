/*
 * Custom event whose string arguments become numbered custom fields, starting at c1.
 */
package com.telratro.sdk.api;

public class CustomEvent extends Event {
    public CustomEvent()
    {
        super(Type.CUSTOM_EVENT);
    }

    public CustomEvent(String ... fields)
    {
        this();
        // E.g. ("a", "b") stores c1="a" and c2="b"; a failed put leaves i unchanged.
        int i = 1;
        for(String field: fields) {
            try {
                this.setCustomField(i, field);
                i++;
            } catch (Exception ignore) {
            }
        }
    }
}
