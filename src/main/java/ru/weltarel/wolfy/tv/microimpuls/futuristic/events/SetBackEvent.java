/*
 * Carries a back button's event object and its label text. Both are set once in the constructor
 * and are only read afterwards.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

/**
 * Just set's back button event and text
 */
public class SetBackEvent {
    private Object buttonEvent;
    private String text;

    public SetBackEvent(Object buttonEvent, String text) {
        this.buttonEvent = buttonEvent;
        this.text = text;
    }

    public Object getButtonEvent() {
        return buttonEvent;
    }

    public String getText() {
        return text;
    }
}
