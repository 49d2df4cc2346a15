package emailapp.mail;

/**
 * One part of a message: an attachment shown by its name, or a text part (a draft's body) held in
 * text.
 */
public final class Attachment {
    /**
     * A text part has a null name; an attachment listed by name has null text.
     */
    public String name;
    public String text;

    public Attachment(String name, String text) {
        this.name = name;
        this.text = text;
    }
}
