package emailapp.settings;

/**
 * One named option of an OptionTable (type, name and value); nothing reads an entry back, so it keeps none of them.
 */
public final class OptionEntry {
    /**
     * Only classes in this package can make an entry; the arguments are taken and dropped.
     */
    OptionEntry(OptionTable table, short type, String name, short value) {
    }
}
