package emailapp.ui2;

/**
 * A group heading: while collapsed, the form hides the items after it up to the next group.
 */
public class ChoiceItem extends FormItem {
    ChoiceItem(Form2 form) {
        // Layout tests for the ChoiceItem class, not the GROUP kind, to start and end a collapse.
        super(form, GROUP);
    }
}
