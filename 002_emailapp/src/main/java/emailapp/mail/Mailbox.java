package emailapp.mail;

/**
 * One mailbox of an account as the list and composer see it: its messages (a MailStore), the folder
 * shown, and how the list presents it. The sync layer sets the state fields.
 */
public final class Mailbox {
    /**
     * accountName and store are fixed once built; folderName and the state fields below are public
     * so the list and the sync layer can change them in place.
     */
    private final String accountName;
    private final MailStore store;
    public String folderName;
    /** Kind of mailbox as the server reports it (3, 4 and -23 keep their recent addresses in groups). */
    public int type;
    /** State of the mailbox as the server reports it (4 and -23: still being fetched). */
    public int status;
    public boolean newestFirst;
    /** Set to put the focus on the newest message the next time the list is filled. */
    public boolean resetPosition;
    public boolean locked;
    /** The messages live on the server: deleting and refreshing go through the sync layer. */
    public boolean remote;
    public boolean openDisabled;
    /** The user agreed to load this mailbox. */
    public boolean confirmed;

    /**
     * Only the account, folder and store are set here; every flag starts false and type and status
     * start at 0 until the sync layer fills them.
     */
    public Mailbox(String accountName, String folderName, MailStore store) {
        this.accountName = accountName;
        this.folderName = folderName;
        this.store = store;
    }

    public MailStore getStore() {
        return store;
    }

    public String getAccountName() {
        return accountName;
    }
}
