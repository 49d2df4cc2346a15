/*
 * Builds and runs the screen for writing a mail message in eight modes: the four that checkAndSend
 * routes to sendNew, sendReply, sendReplyAll and sendForward, plus a saved draft of each. The
 * constructor settles the mode (a loaded draft adds its stored mode to 4), reads the original
 * message or draft from the mailbox store, lays out the Form2 through buildForm and prefills the
 * recipients, subject and body. As the form's ActionHandler, buildCommands supplies the commands
 * for the focused widget and records currentField, and onCommand handles those commands; most
 * branches end by showing the composer again through setNextAction and runNextAction. Address text
 * is split on a fixed separator set, checked, and handed with the other fields to the Callback's
 * send or saveDraft methods. The static sendCopy, requestReceipt and lastFocused are shared by all
 * composers.
 */
package emailapp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import emailapp.app.Callback;
import emailapp.lang.Lang;
import emailapp.mail.AccountList;
import emailapp.mail.Attachment;
import emailapp.mail.MailStore;
import emailapp.mail.Mailbox;
import emailapp.settings.Settings;
import emailapp.sync.Account;
import emailapp.ui2.ActionHandler;
import emailapp.ui2.Form2;
import emailapp.ui2.FormItem;
import emailapp.ui2.LabelItem;
import emailapp.ui2.Widget;
import emailapp.ui3.BaseController;
import emailapp.util.StringUtils;

/**
 * Passes itself as the handler of every Form2 it creates (the composer, the recipient preview and
 * each alert or confirm form), so their commands all come back through onCommand.
 */
public class MessageComposer implements ActionHandler {
    
    /**
     * Taken from element 3 of the constructor's first argument and handed back to
     * BaseController.controller.restore when the composer closes.
     */
    private Object[] attachments; 
    private Mailbox mailbox;
    private MailStore messageStore;
    private String messageId;
    
    // Modes 4 to 7 are saved drafts of modes 0 to 3.
    protected short sendMode;
    
    /**
     * Held as Object and cast to FormItem at each use. toField is created only in the reply-all
     * layout and the compose-mode-1 reply layout, and stays null otherwise.
     */
    protected Object toField = null;
    protected Object ccField = null;
    protected Object subjectField = null;
    protected Object bodyField = null;
    protected Object bccField = null;
    protected Object replyToField = null;
    
    /**
     * Seeds the receiptCheck box in buildForm. The constructor sets it from the account settings
     * and a loaded draft may overwrite it; being static, the last composer built decides its
     * value.
     */
    public static boolean sendCopy = false;
    /**
     * Seeds the draftCheck box when options are shown. Static like sendCopy, and reset does not
     * clear it.
     */
    private static boolean requestReceipt = false;
    private int retryCount;
  
    /**
     * This is static, so the focus history carries over between composers. buildCommands compares
     * against it to activate a recipient field only when focus arrives from a different widget.
     */
    private static Widget lastFocused;
    Command sendCommand;
    private Command closeCommand;
    Command bccCommand;
    Command clearCommand;
    /**
     * The confirm and cancel commands are made fresh each time a confirmation form is built, and
     * onCommand recognizes them by identity.
     */
    private Command discardCommand;
    private Command discardConfirmCommand;
    private Command clearConfirmCommand;
    Command saveDraftCommand;
    Command addCcCommand;
    Command clearToCommand;
    private Command clearToConfirmCommand;
    Command addToCommand;
    Command bccFieldCommand;
    Command replyToFieldCommand;
    private Command closeConfirmCommand;
    private Command closeCancelCommand;
    private Form2 previewForm;
    Command viewRecipientsCommand;
    private Command backCommand;
    Command attachFileCommand;

    /**
     * Cast to Account wherever it is used, so the caller must pass an Account.
     */
    Object session = null;
    protected Object form = null;

    /**
     * Taken from settings column 20, or column 9 when that is empty, and filtered out of recipient
     * lists by removeAddress.
     */
    private String ownAddress = "";
    /**
     * For replies this is the original's reply-to or sender; for a loaded draft it is the sender
     * stored with the draft.
     */
    protected String senderText = "";

    /**
     * Filled only when a draft is loaded, and read only in mode 6 by getRecipientLists and the
     * recipient preview.
     */
    private String[] toAddresses = null;
    private String[] ccAddresses = null;
    
    protected Callback controller = null;

    /**
     * The field that insertAddresses writes to. buildCommands, several commands and the
     * constructor move it.
     */
    private Object currentField = null;

    private String pendingText = null;
    protected boolean showOptions;
    
    protected Object receiptCheck;
    protected Object draftCheck;

    /**
     * Subject length limit from Settings.getSubjectLength; also the width subjects are cut to when
     * prefixed.
     */
    protected int fieldWidth = 0;
    
    private static String ellipsis = "...";
    
    /**
     * Set once either recipient field has been activated automatically, so buildCommands activates
     * a field at most once per composer.
     */
    private boolean focusShifted = false;
    
    /**
     * 0 shows the composer, 1 opens the address list view, 2 builds the recipient preview; read by
     * runNextAction.
     */
    private short nextAction;
    
    /**
     * Used by splitAddresses, findSeparator, skipSeparators and insertAddresses, so a character
     * added here becomes both a split point and an accepted trailing separator.
     */
    private static String separators = new String(" ,;><&'\"");

    public MessageComposer(Object[] attachments, Mailbox mailbox, String messageID, short sendMode, String caption, Object session, Callback controller, boolean showOptions) {
        String toAddress = null;
        this.session = session;
        this.controller = controller;
        this.nextAction = 0;
        this.showOptions = showOptions;
        focusShifted = false;

        // Only the plain mode 4 needs a mailbox here; the later check for modes 1 to 3 covers
        // replies and forwards.
        if((mailbox == null) && (sendMode == 4)) {
            throw new RuntimeException("Invalid mailbox or messageID for this DRAFT send operation");
        }

        // This is the account default, and no receipt is asked for. A loaded draft may replace
        // both further down.
        sendCopy = (Settings.getSignatureOff(((Account) this.session).getKey()) == 0);
        requestReceipt = false;

        this.attachments = (Object[])attachments[3];

        // The first element is a Short; unless it equals 4101, element 1 is taken as a preset
        // address, which is used only when the final mode is 0.
        if (((Short) attachments[0]).shortValue() != 4101) {
            toAddress = (String) attachments[1];
        }

        this.mailbox = mailbox;
        messageStore = (this.mailbox == null) ? null : this.mailbox.getStore();
        this.messageId = messageID;
        String[] defaults;
        
        // defaults may be null; it is still passed on to buildForm and Settings.getSubjectLength.
        if(((defaults = Settings.getEntry(Settings.getCurrentAccount())) != null) && (defaults[20].length() > 0)) {
            ownAddress = defaults[20];

        } else if((defaults != null) && (defaults[9].length() > 0)) {
            ownAddress = defaults[9];

        }

        // For a draft with a message id the stored mode is read back, so the draft reopens with
        // the right fields and commands.
        if(sendMode == 4) {
            this.sendMode = 4;

            if(!StringUtils.isEmpty(this.messageId)) {
                // The store index is looked up before the try block, so only the failures inside
                // it are caught.
                int msgIdx = messageStore.indexOf(this.messageId);
        
                try {
                    messageStore.ensureLoaded(msgIdx);
                    // A draft stored with mode 2 becomes sendMode 6. If ensureLoaded throws,
                    // sendMode stays 4 and every draft value keeps its default.
                    this.sendMode = (short) (4 + messageStore.draftModes[msgIdx]);
                    senderText = messageStore.senders[msgIdx];
                    toAddresses = Settings.toArray(messageStore.recipientLists[msgIdx]);
                    ccAddresses = Settings.toArray(messageStore.copyLists[msgIdx]);
                    // A failed parse leaves the values assigned above it in place and skips the
                    // rest, so requestReceipt can stay false while sendCopy is set.
                    sendCopy = (Integer.parseInt(messageStore.sendCopyFlags[msgIdx]) == 1);
                    requestReceipt = (Integer.parseInt(messageStore.receiptFlags[msgIdx]) == 1);

                } catch(IndexOutOfBoundsException ioobe) {
                } catch(NumberFormatException nfe) {
                }

            }

        } else {
            this.sendMode = sendMode;

        }

        // Loaded drafts of modes 5 to 7 skip this block and keep the sender stored with the draft.
        if ((this.sendMode == 1) || (this.sendMode == 2) || (this.sendMode == 3)) {
            if (mailbox == null || StringUtils.isEmpty(messageID)) {
                throw new RuntimeException("Invalid mailbox or messageID for this send operation");

            } else {
                // The reply-to address wins over the sender when it is not empty.
                senderText = messageStore.getReplyTo(this.messageId);
                
                if(StringUtils.isEmpty(senderText)) {
                    senderText = messageStore.getSender(this.messageId);

                }
            }
        }

        Lang.getString(Lang.COMPOSE);

        switch (this.sendMode) {
            case 1:
                Lang.getString(173);
                break;

            case 2:
                Lang.getString(174);
                break;

            case 3:
                Lang.getString(168);
                break;
            
            case 4:
            case 5:
            case 6:
            case 7:
                Lang.getString(165);
                break;

            default:
                break;

        }

        // The form must exist before any command is made, because createCommand casts form to
        // Form2.
        ensureForm(); 

        closeCommand = Form2.CLOSE;
        sendCommand = createCommand(Lang.getString(163));
        
        // The numeric second argument is ignored by addNumberedCommand and addKeyedCommand; only
        // the label reaches the form.
        addToCommand = addNumberedCommand(Lang.getString(159), 2);
        bccFieldCommand = addNumberedCommand(Lang.getString(159), 3);
        replyToFieldCommand = addNumberedCommand(Lang.getString(159), 4);
        viewRecipientsCommand = addKeyedCommand(Lang.getString(206), 5);

        backCommand = Form2.BACK_COMMAND;
        
        bccCommand = addKeyedCommand(Lang.getString(157), 7);
        clearCommand = createCommand(Lang.getString(160));
        addCcCommand = addNumberedCommand(Lang.getString(158), 7);
        clearToCommand = createCommand(Lang.getString(161));
        saveDraftCommand = addNumberedCommand(Lang.getString(162), 6);
        attachFileCommand = addKeyedCommand(Lang.getString(49), 8);
        
        // Draft modes 5 and 6 share one caption and mode 7 has its own; other modes keep the
        // caller's caption.
        if ((this.sendMode == 5) || (this.sendMode == 6)) {
            caption = Lang.getString(140);

        } else if(this.sendMode == 7) {
            caption = Lang.getString(128);

        }

        // buildForm creates every field, so the setFieldText and setFieldVisible calls below must
        // come after it.
        buildForm(caption, defaults);

        // Only the close command is registered on the form; the other commands reach the user
        // through buildCommands.
        registerCommand(closeCommand);

        if ((this.mailbox != null) && (!StringUtils.isEmpty(this.messageId))) {
            String text = null;
            String subject = null;

            switch (this.sendMode) {
                case 1:
                    if (StringUtils.isEmpty(text = Lang.getString(Lang.REPLY_PREFIX))) {
                        text = "";

                    }

                    // When the prefixed subject would exceed fieldWidth it is cut and marked. With
                    // fieldWidth 30, a 4-character prefix and a 40-character subject: 44 is over
                    // 30, so 30 - 4 - 3 = 23 characters are kept and the result is 4 + 23 + 3 = 30
                    // long.
                    if (StringUtils.isEmpty(subject = messageStore.getSubject(this.messageId)) || ((subject.length() + text.length()) <= fieldWidth)) {
                        subject = text + subject;

                    } else {
                        subject = text + subject.substring(0, fieldWidth - text.length() - ellipsis.length()) + ellipsis;

                    }

                    // Index 3 is subjectField.
                    setFieldText(3, subject);

                    // In compose mode 1 the sender already sits in toField from buildForm, so
                    // field 2 is left empty.
                    if (Settings.getComposeMode() != 1) {
                        if (StringUtils.isEmpty(text = messageStore.getReplyTo(this.messageId))) {
                            text = messageStore.getSender(this.messageId);

                        }

                        // Index 2 is ccField, which in the default layout carries the caption
                        // buildForm gives the first recipient field and whose text is sent as the
                        // first address list.
                        setFieldText(2, text);
                    }

                    break;

                // Reply-all gets only the subject here; buildForm has already put the sender and
                // the other recipients in toField.
                case 2:
                    if (StringUtils.isEmpty(text = Lang.getString(Lang.REPLY_PREFIX))) {
                        text = "";

                    }

                    if (StringUtils.isEmpty(subject = messageStore.getSubject(this.messageId)) || ((subject.length() + text.length()) <= fieldWidth)) {
                        subject = text + subject;

                    } else {
                        subject = text + subject.substring(0, fieldWidth - text.length() - ellipsis.length()) + ellipsis;

                    }

                    setFieldText(3, subject);
                    break;
                    
                case 3:
                    if (StringUtils.isEmpty(text = Lang.getString(Lang.FORWARD_PREFIX))) {
                        text = "";

                    }

                    if (StringUtils.isEmpty(subject = messageStore.getSubject(this.messageId)) || ((subject.length() + text.length()) <= fieldWidth)) {
                        subject = text + subject;

                    } else {
                        subject = text + subject.substring(0, fieldWidth - text.length() - ellipsis.length()) + ellipsis;

                    }

                    setFieldText(3, subject);
                    break;

                // Draft modes restore the stored recipients; the third argument to join is false
                // only for mode 4.
                case 4: 
                case 5:
                case 6:
                case 7: {
                    Vector addrList;

                    if (((addrList = messageStore.getTo(this.messageId)) != null) && (addrList.size() > 0)) {
                        setFieldText(2, StringUtils.join(Settings.toArray(addrList), ',', (this.sendMode != 4)));
                        setFieldVisible(2, true);

                    }

                    // The stored subject goes in unchanged, without the prefix or the cut applied
                    // to replies.
                    setFieldText(3, messageStore.getSubject(this.messageId));

                    Attachment currAtt;

                    // The stored attachment's text becomes the body.
                    if ((currAtt = messageStore.getAttachment(this.messageId)) != null) {
                        setFieldText(4, currAtt.text);

                    }

                    // The store's Cc list goes into field 5 (bccField), and fields 5 and 6 are
                    // shown as a pair.
                    if (((addrList = messageStore.getCc(this.messageId)) != null) && (addrList.size() > 0)) {
                        setFieldVisible(5, true);
                        setFieldVisible(6, true);
                        setFieldText(5, StringUtils.join(Settings.toArray(addrList), ',', (this.sendMode != 4)));

                    }

                    // The store's Bcc list goes into field 6 (replyToField); the pair is shown
                    // only if the Cc step above has not already shown it.
                    if (((addrList = messageStore.getBcc(this.messageId)) != null) && (addrList.size() > 0)) {
                        if (!isFieldShown(5)) {
                            setFieldVisible(5, true);
                            setFieldVisible(6, true);
                        }

                        setFieldText(6, StringUtils.join(Settings.toArray(addrList), ',', (this.sendMode != 4)));

                    }

                    break;
                }

                default:
                    break;

            }
        }

        // Applies only to mode 0, so a preset address never lands in a draft or reply.
        if ((this.sendMode == 0) && (toAddress != null)) {
            setFieldText(2, toAddress);

        }

        // Reply and reply-all, as drafts or not, start with focus in the body since the recipients
        // and subject are already filled.
        if ((this.sendMode == 2) || (this.sendMode == 6) || (this.sendMode == 1) || (this.sendMode == 5)) {
            currentField = bodyField;
            focusField(4);

        }
    }

    /**
     * Drops the references to the form, fields, commands, store and controller, and also clears
     * the static sendCopy and lastFocused, which every other composer shares. attachments,
     * fieldWidth, focusShifted and requestReceipt keep their values.
     */
    public void reset() {
        mailbox = null;
        messageStore = null;
        messageId = null;
        sendMode = 0;
        toField = null;
        ccField = null;
        subjectField = null;
        bodyField = null;
        bccField = null;
        replyToField = null;
        sendCommand = null;
        closeCommand = null;
        bccCommand = null;
        clearCommand = null;
        discardCommand = null;
        discardConfirmCommand = null;
        clearConfirmCommand = null;
        saveDraftCommand = null;
        addCcCommand = null;
        clearToCommand = null;
        clearToConfirmCommand = null;
        addToCommand = null;
        bccFieldCommand = null;
        replyToFieldCommand = null;
        closeConfirmCommand = null;
        closeCancelCommand = null;
        viewRecipientsCommand = null;
        backCommand = null;
        attachFileCommand = null;
        sendCopy = false;
        retryCount = 0;
        lastFocused = null;
        previewForm = null;
        session = null;
        form = null;
        ownAddress = null;
        senderText = null;
        toAddresses = null;
        ccAddresses = null;
        controller = null;
        currentField = null;
        pendingText = null;
        showOptions = false;
        receiptCheck = null;
        draftCheck = null;
        nextAction = 0;
    }
    
    /**
     * -1 when no field is current; an object that matches no field gives 0 through indexOfField.
     */
    public final int currentFieldIndex() {
        return (currentField != null) ? indexOfField(currentField) : -1;
    }

    /**
     * Created lazily so that the constructor and buildForm can both call this without making a
     * second form.
     */
    protected void ensureForm() {
        if(form == null) {
            form = new Form2(this, (byte) 0);

        }
    }

    /**
     * Builds one of three layouts. Compose mode 1 with a reply puts the sender in a toField;
     * reply-all puts the sender and the other recipients in a toField; every other case uses
     * ccField alone as the first recipient field.
     */
    protected void buildForm(String caption, String[] defaults) {
        // Must be set before the subject field is created, which takes it as its maximum length.
        fieldWidth = Settings.getSubjectLength(defaults);

        ensureForm();

        ((Form2) form).clear();
        ((Form2) form).setScrollable(false);
        ((Form2) form).setAlignment((short) 0);

        // The sender cannot be edited out: the field is created with its text's length as the
        // maximum.
        if((Settings.getComposeMode() == 1) && ((sendMode == 1) || (sendMode == 5))) {
            toField = FormItem.createTextField((Form2) form, Lang.getString(147), this.senderText, 41943040, this.senderText.length());
            // ccField is created with no caption and indented by the caption's width so it lines
            // up under toField, but it is not appended; setFieldVisible(2, true) adds it later.
            ccField = FormItem.createTextField((Form2) form, "", "", 8388610, 300);
            ((FormItem) ccField).setIndent(Form2.font.stringWidth(Lang.getString(147)));
            ((Form2) form).append((FormItem) toField);
            currentField = toField;

        } else if((sendMode != 2) && (sendMode != 6)) {
            ccField = FormItem.createTextField((Form2) form, Lang.getString(147), "", 8388610, 300);
            ((Form2) form).append((FormItem) ccField);
            currentField = ccField;

        } else {
            // Example: sender "a@x", original To ["b@x", "me@x"] with own address "me@x", Cc
            // ["c@x"] gives "a@x,b@x,c@x".
            String toText = this.senderText;

            String[][] allRecipients;
            
            if ((allRecipients = getRecipientLists())[0].length > 0) {
                toText += ("," + StringUtils.join(allRecipients[0], ',', false));
            }

            if ((allRecipients[1].length > 0)) {
                toText += ("," + StringUtils.join(allRecipients[1], ',', false));
            }

            toField = FormItem.createTextField((Form2) form, Lang.getString(147), toText, 41943040, toText.length());
            ((Form2) form).append((FormItem) toField);
            // Created and indented as in the compose-mode-1 layout, and likewise left off the form
            // until shown.
            ccField = FormItem.createTextField((Form2) form, "", "", 8388610, 300);
            ((FormItem) ccField).setIndent(Form2.font.stringWidth(Lang.getString(147)));
            currentField = toField;

        }

        // Subject and body share this flag value; the subject adds the 0x800000 bit.
        int editable = 4194304;
        subjectField = FormItem.createTextField((Form2) form, Lang.getString(125), "", editable | 0x800000, fieldWidth);
        bodyField = FormItem.createTextField((Form2) form, Lang.getString(130), "", editable, 1000, 5);
        // bccField and replyToField are created for every layout but appended only when
        // setFieldVisible shows them.
        bccField = FormItem.createTextField((Form2) form, Lang.getString(123), "", 8388610, 300);
        replyToField = FormItem.createTextField((Form2) form, Lang.getString(122), "", 8388610, 300);
        ((Form2) form).append((FormItem) subjectField);
        ((Form2) form).append((FormItem) bodyField);

        // The box's first state comes from sendCopy; checkAndSend appends the account signature
        // when it is checked.
        receiptCheck = FormItem.createCheckBoxes((Form2) form, null, 2, new String[] { Lang.getString(129) }, new int[] { 1117248, 1117249 });
        ((Form2) form).append((FormItem) receiptCheck);
        ((FormItem) receiptCheck).setSelected(0, sendCopy);

        // Caption text items go below the receipt box, after all the input fields.
        if (!StringUtils.isEmpty(caption)) {
            Widget[] configItems = FormItem.createTextItems((Form2) form, caption, false, true, -1, false, 0, false);
            
            for(int i = 0; i < configItems.length; i++) {
                ((Form2) form).append(configItems[i]);
            }
        }
        
        // draftCheck exists only when showOptions is set, so isDraftChecked must only be called
        // then.
        if (showOptions) {
            draftCheck = FormItem.createCheckBoxes((Form2) form, null, 2, new String[] { Lang.getString(176) }, new int[] { 1117248, 1117249 });
            ((Form2) form).append((FormItem) draftCheck);
            ((FormItem) draftCheck).setSelected(0, requestReceipt);

        }
    }

    /**
     * Returns [0] the To list and [1] the Cc list with the own address removed. Mode 6 reads the
     * arrays saved from the draft; any other mode reads the original message, so it needs
     * messageStore and messageId.
     */
    protected final String[][] getRecipientLists() {
        String[][] newModeAddresses = new String[2][];

        if(sendMode == 6) {
            newModeAddresses[0] = removeAddress(toAddresses, ownAddress);  
            newModeAddresses[1] = removeAddress(ccAddresses, ownAddress);

        } else {
            newModeAddresses[0] = removeAddress(Settings.toArray(messageStore.getTo(this.messageId)), ownAddress);
            newModeAddresses[1] = removeAddress(Settings.toArray(messageStore.getCc(this.messageId)), ownAddress);

        }

        return newModeAddresses;
    }

    /**
     * Only makes a command; nothing is added to the form until registerCommand or buildCommands.
     */
    protected Command createCommand(String commandLabel) {
        return ((Form2) form).createCommand(commandLabel);
    }

    protected Command addNumberedCommand(String commandLabel, int commandID) {
        return createCommand(commandLabel);

    }

    protected Command addKeyedCommand(String commandLabel, int commandID) {
        return createCommand(commandLabel);

    }

    /**
     * Used for the close command only.
     */
    protected Command registerCommand(Command cmd) {
        return ((Form2) form).addCommand(cmd);

    }

    // Field indexes 1 to 6 stand for toField, ccField, subjectField, bodyField, bccField and replyToField.
    protected String getFieldText(int index) {
        // Returns null for any index outside 1 to 6.
        String outText = null;
        
        switch (index) {
            case 1:
                outText = ((FormItem) toField).getText();
                break;

            case 2:
                outText = ((FormItem) ccField).getText();
                break;

            case 3:
                outText = ((FormItem) subjectField).getText();
                break;

            case 4:
                outText = ((FormItem) bodyField).getText();
                break;

            case 5:
                outText = ((FormItem) bccField).getText();
                break;

            case 6:
                outText = ((FormItem) replyToField).getText();
                break;

            default:
                break;

        }

        return outText;

    }

    /**
     * Needs buildForm to have run, since receiptCheck is created there.
     */
    protected boolean isReceiptChecked() {
        return ((FormItem) receiptCheck).isSelected(0);

    }

    protected boolean isDraftChecked() {
        return ((FormItem) draftCheck).isSelected(0);

    }

    /**
     * Indexes outside 1 to 6 are ignored.
     */
    public void setFieldText(int index, String newText) {
        switch (index) {
            case 1:
                ((FormItem)this.toField).setText(newText);
                break;

            case 2:
                ((FormItem)this.ccField).setText(newText);
                break;

            case 3:
                ((FormItem)this.subjectField).setText(newText);
                break;

            case 4:
                ((FormItem)this.bodyField).setText(newText);
                break;

            case 5:
                ((FormItem)this.bccField).setText(newText);
                break;

            case 6:
                ((FormItem)this.replyToField).setText(newText);
                break;

            default:
                break;

        }
    }

    /**
     * Only indexes 2, 5 and 6 can be shown or hidden. Inserting ccField before bccField when
     * present, and the others before subjectField, keeps the order cc, bcc, reply-to, subject
     * whichever order they are shown in, given 5 and 6 always move together here.
     */
    protected void setFieldVisible(int index, boolean visible) {
        switch(index) {
            case 2:
                if(visible && !((Form2) form).contains((FormItem) ccField)) {
                    if(((Form2) form).contains((FormItem) bccField)) {
                        ((Form2) form).insertBefore((FormItem) ccField, (FormItem) bccField);

                    } else {
                        ((Form2) form).insertBefore((FormItem) ccField, (FormItem) subjectField);

                    }
                } else if(!visible && ((Form2) form).contains((FormItem) ccField)) {
                    ((Form2)form).remove((FormItem) ccField);

                }

                break;

            case 5:
                if(visible && !((Form2) form).contains((FormItem) bccField)) {
                    ((Form2) form).insertBefore((FormItem) bccField, (FormItem) subjectField);

                } else if(!visible && ((Form2) form).contains((FormItem) bccField)) {
                    ((Form2) form).remove((FormItem) bccField);

                }

                break;

            case 6:
                if(visible && !((Form2) form).contains((FormItem) replyToField)) {
                    ((Form2) form).insertBefore((FormItem) replyToField, (FormItem) subjectField);

                } else if(!visible && ((Form2) form).contains((FormItem) replyToField)) {
                    ((Form2) form).remove((FormItem) replyToField);

                }

                break;

            default:
                break;

        }
    }

    /**
     * Indexes other than 1, 2, 5 and 6 report visible, since the subject and body are always
     * appended.
     */
    protected boolean isFieldShown(int whichField) {
        boolean visible = true;
        
        switch (whichField) {
            case 1:
                visible = ((Form2) form).contains((FormItem) toField);
                break;

            case 2:
                visible = ((Form2) form).contains((FormItem) ccField);
                break;

            case 5:
                visible = ((Form2) form).contains((FormItem) bccField);
                break;

            case 6:
                visible = ((Form2) form).contains((FormItem) replyToField);
                break;

            default:
                break;

        }

        return visible;

    }

    /**
     * The fallback target is the first field the layout actually shows: ccField in the default
     * layout, subjectField where ccField starts hidden. It is used only when whichField is outside
     * 1 to 6.
     */
    protected void focusField(int whichField) {
        FormItem focusField = (FormItem) this.ccField;

        if(((Settings.getComposeMode() == 1) && ((sendMode == 1) || (sendMode == 5)))
        || (sendMode == 2) || (sendMode == 6)) {
            focusField = (FormItem) subjectField;
        }

        switch (whichField) {
            case 1:
                focusField = (FormItem) this.toField;
                break;

            case 2:
                focusField = (FormItem) this.ccField;
                break;

            case 3:
                focusField = (FormItem) this.subjectField;
                break;

            case 4:
                focusField = (FormItem) this.bodyField;
                break;

            case 5:
                focusField = (FormItem) this.bccField;
                break;

            case 6:
                focusField = (FormItem) this.replyToField;
                break;

            default:
                break;
        
        }

        ((Form2) form).focus(focusField);
    }

    /**
     * Matches by identity; null or an unknown object gives 0, which getFieldText and setFieldText
     * treat as no field.
     */
    private int indexOfField(Object fieldObject) {
        int returnIndex = 0;
        
        if (fieldObject == null) {
            return 0;

        }

        if(fieldObject == toField) {
            returnIndex = 1;

        } else if(fieldObject == ccField) {
            returnIndex = 2;

        } else if(fieldObject == subjectField) {
            returnIndex = 3;

        } else if(fieldObject == bodyField) {
            returnIndex = 4;

        } else if(fieldObject == bccField) {
            returnIndex = 5;

        } else if(fieldObject == replyToField) {
            returnIndex = 6;

        }

        return returnIndex;

    }

    /**
     * Shows the composer form itself; used by runNextAction for action 0.
     */
    protected void showComposer() {
        BaseController.controller.show((Form2) form);
        
    }

    /**
     * Called by a subclass once its own form is on the display. The Form2 composer needs nothing
     * more there.
     */
    protected void onShown() {
    }

    /**
     * With totalValidation (saving a draft) it rejects a form whose fields 2 to 6 are all empty.
     * Without it (sending) it rejects an empty field 2, except where toField carries the
     * recipients. For reply-all modes with totalValidation neither branch warns, so those drafts
     * always pass.
     */
    private boolean validateBeforeSend(boolean totalValidation) {
        boolean validData = true;
        
        Form2 warnForm;
        
        if(totalValidation && (sendMode != 2) && (sendMode != 6)) {
            if(StringUtils.isEmpty(getFieldText(2)) && StringUtils.isEmpty(getFieldText(3)) && StringUtils.isEmpty(getFieldText(4)) && StringUtils.isEmpty(getFieldText(5)) && StringUtils.isEmpty(getFieldText(6))) {
                warnForm = MailFormController.createAlert(1114674, Lang.getString(109), this, null);

                BaseController.controller.show(warnForm);

                validData = false;

            }
        } else if(StringUtils.isEmpty(getFieldText(2)) && !totalValidation && (sendMode != 2) && (sendMode != 6) && ((Settings.getComposeMode() != 1) || ((sendMode != 1) && (sendMode != 5)))) {
            // Reached only when sending; compose-mode-1 replies and reply-all are exempt because
            // their recipient is in toField.
            warnForm = MailFormController.createAlert(1114674, Lang.getString(105), this, null);

            BaseController.controller.show(warnForm);

            validData = false;

        }

        return validData;

    }

    /**
     * The boolean parameter does not affect what is saved.
     */
    private void saveDraft(boolean saveDraft) {
        // Clearing lastFocused stops the next buildCommands from activating a recipient field
        // automatically.
        lastFocused = null;

        // For non-draft modes, saving stops with an alert once the account's store reports 10 or
        // more pending items; drafts being saved again skip this check.
        if((sendMode >= 0) && (sendMode <= 3) && ((Account) session).getMailbox().getStore().getPendingCount() >= 10) {
            Form2 waitForm = MailFormController.createAlert(1114674, Lang.getString(90), this, null);

            BaseController.controller.show(waitForm);

            return;

        }

        String[] draftHeaders = null;
        String[] draftCcs = null;
        String[] draftBccs = null;

        // The else branch is a reply or forward of an existing message; every other case lands
        // here, and only a draft with a store entry gets headers.
        if (((sendMode != 1) && (sendMode != 2) && (sendMode != 3)) || (mailbox == null) || (StringUtils.isEmpty(messageId))) {
            if((sendMode >= 4) && (sendMode <= 7) && (mailbox != null) && (!StringUtils.isEmpty(messageId))) {
                int draftMsgIndex = -1;

                // A failed lookup leaves the index at -1, and the draft is then saved with null
                // headers and lists.
                try {
                    draftMsgIndex = messageStore.indexOf(messageId);
                } catch (Exception exp) { }

                if(draftMsgIndex > -1) {
                    draftHeaders = new String[8];
                    draftHeaders[0] = messageStore.originalIds[draftMsgIndex];
                    draftHeaders[1] = messageStore.references[draftMsgIndex];
                    draftHeaders[2] = messageStore.folders[draftMsgIndex];
                    draftHeaders[3] = messageStore.accounts[draftMsgIndex];
                    draftHeaders[4] = messageStore.senders[draftMsgIndex];
                    draftHeaders[5] = messageStore.headers[draftMsgIndex];
                    // Slot 6 holds the receipt box as 1 or 0; slot 7 holds the option box the same
                    // way, or "0" when options are hidden.
                    draftHeaders[6] = String.valueOf(isReceiptChecked() ? 1 : 0);
                    draftHeaders[7] = "0"; 

                    if(showOptions) {
                        draftHeaders[7] = String.valueOf(isDraftChecked() ? 1 : 0); 
                    }

                    draftCcs = Settings.toArray(messageStore.recipientLists[draftMsgIndex]);
                    draftBccs = Settings.toArray(messageStore.copyLists[draftMsgIndex]);

                }
            }
        } else {
            // Headers for a first save of a reply or forward come from the original message, which
            // becomes the reference in slot 0.
            draftHeaders = new String[8];
            draftHeaders[0] = messageId;
            draftHeaders[1] = messageStore.getReference(messageId);
            draftHeaders[2] = mailbox.folderName;
            draftHeaders[3] = mailbox.getAccountName();
            draftHeaders[4] = senderText;
            draftHeaders[5] = "";
            draftHeaders[6] = String.valueOf(isReceiptChecked() ? 1 : 0); 
            draftHeaders[7] = "0"; 

            if (showOptions) {
                draftHeaders[7] = String.valueOf(isDraftChecked() ? 1 : 0); 
            
            }

            // The original's To and Cc lists are saved beside the draft; mode 6 reads these back
            // as toAddresses and ccAddresses.
            draftCcs = Settings.toArray(messageStore.getTo(messageId));
            draftBccs = Settings.toArray(messageStore.getCc(messageId));

        }

        String bodyText = getFieldText(4);

        // Validation comes after the pending check and header gathering, so a rejected form only
        // shows the alert.
        if (validateBeforeSend(true)) {
            // The mode is saved as a base mode: sendMode 5 passes 1. The existing-draft flag is
            // true only for draft modes with a message id.
            controller.saveDraft(splitAddresses(getFieldText(2)), getFieldText(3), bodyText, null, splitAddresses(getFieldText(5)), splitAddresses(getFieldText(6)), session, (sendMode >= 4) ? !StringUtils.isEmpty(messageId) : false, (sendMode >= 4) ? sendMode - 4 : sendMode, draftHeaders, draftCcs, draftBccs, false);

        }

    }

    /**
     * Save and send are handled first and return at once; close follows. Any branch below that
     * does not return ends at setNextAction(0) and shows the composer again.
     */
    public final void onCommand(Command cmd, Widget context, Form2 form) {
        
        if(cmd == saveDraftCommand) {
            saveDraft(false);
            return;
            
        }

        if(cmd == sendCommand) {
            if(validateBeforeSend(false)) {
                checkAndSend();
            }

            return;

        }

        // closeCommand is the form's close command. With any content present it asks for
        // confirmation. With nothing entered it closes straight away and restores the attachments.
        if(cmd == closeCommand) {
            boolean noBody;
            String bodyText;
            Form2 closeQuery;
            
            // The blocked state is released before any confirmation form is shown.
            if(BaseController.isBlocked()) {
                BaseController.controller.unblock();
            }
            
            // Field 4 is the body; the other checks cover fields 2, 3, 5 and 6.
            noBody = (StringUtils.isEmpty(bodyText = getFieldText(4)) || bodyText.equals(null));
            if(!(StringUtils.isEmpty(getFieldText(2)) && StringUtils.isEmpty(getFieldText(3)) && noBody && StringUtils.isEmpty(getFieldText(5)) && StringUtils.isEmpty(getFieldText(6)))) {
                // Confirm and cancel come back to this method as closeConfirmCommand and
                // closeCancelCommand.
                closeConfirmCommand = new Command(Lang.getString(199), Command.SCREEN, 1);
                closeCancelCommand = new Command(Lang.getString(186), Command.SCREEN, 1);
                closeQuery = MailFormController.createConfirmForm(Lang.getString(56), closeConfirmCommand, closeCancelCommand, this, 1114673, false, true, false);
                closeQuery.setAlignment((short) 0);
                
                controller.show(closeQuery);

                return;

            }

            // Nothing was entered, so the composer closes at once and the attachments go back.
            BaseController.controller.restore(attachments);

            return;

        }

        // Shows ccField and moves focus and currentField to it, so picked addresses go there.
        if(cmd == addCcCommand) {
            retryCount++;
            currentField = ccField;
            setFieldVisible(2, true);
            focusField(2);

        } else if (cmd == Form2.BACK_COMMAND) {
            // Only shows the composer again.

        } else if((cmd == clearToCommand) || (cmd == clearToConfirmCommand)) {
            // A confirmation is asked only when field 2 has non-blank text; confirming comes back
            // here as clearToConfirmCommand, cancelling as discardConfirmCommand.
            if((cmd == clearToCommand) && (getFieldText(2).trim().length() > 0)) {
                clearToConfirmCommand = new Command(Lang.getString(199), Command.SCREEN, 1);
                discardConfirmCommand = new Command(Lang.getString(186), Command.SCREEN, 1);
                Form2 clearQuery = MailFormController.createConfirmForm(Lang.getString(60), clearToConfirmCommand, discardConfirmCommand, this, 1114673, false, true, false);
                
                controller.show(clearQuery);
                
                return;
            }
            
            // Resume is called only when the current display is not an lcdui Form.
            if(!(Callback.instance.display.getCurrent() instanceof Form)) {
                controller.resume(session);

            }

            // Focus target moves to the body before field 2 is emptied and removed from the form.
            currentField = bodyField;
            setFieldText(2, "");
            setFieldVisible(2, false);

        } else if (cmd == discardConfirmCommand) {
            // Cancelling a clear of field 2 resumes and then falls through to show the composer
            // unchanged.
            controller.resume(session);

        } else if (cmd == bccCommand) {
            // Fields 5 and 6 are always shown together, with focus in field 5.
            currentField = bccField;
            setFieldVisible(5, true);
            setFieldVisible(6, true);
            focusField(5);

        } else if((cmd == clearCommand) || (cmd == clearConfirmCommand)) {
            // A confirmation is asked only when field 5 or 6 holds non-blank text.
            if((cmd == clearCommand) && ((getFieldText(5).trim().length() > 0) || (getFieldText(6).trim().length() > 0))) {
                clearConfirmCommand = new Command(Lang.getString(199), Command.SCREEN, 1);
                discardCommand = new Command(Lang.getString(186), Command.SCREEN, 1);
                Form2 clearQuery = MailFormController.createConfirmForm(Lang.getString(60), clearConfirmCommand, discardCommand, this, 1114673, false, true, false);

                controller.show(clearQuery);
                
                return;
            }

            // Unlike clearing field 2, resume here happens only on the confirmed path.
            if((cmd == clearConfirmCommand) && !(Callback.instance.display.getCurrent() instanceof Form)) {
                controller.resume(session);

            }

            // Both fields are emptied and hidden, and the body becomes the target field.
            currentField = bodyField;
            setFieldText(5, "");
            setFieldText(6, "");
            setFieldVisible(5, false);
            setFieldVisible(6, false);

        } else if (cmd == discardCommand) {
            controller.resume(session);

        } else if(cmd == closeConfirmCommand) {
            // Returns without reshowing the composer, since the attachments are handed back
            // instead.
            BaseController.controller.restore(attachments);

            return;

        } else if (cmd == closeCancelCommand) {
            // Resumes without reshowing the composer through setNextAction.
            controller.resume(session);

            return;

        } else if((cmd == replyToFieldCommand) || (cmd == bccFieldCommand) || (cmd == addToCommand)) {
            // Builds three lists for the address picker (recent addresses, distribution lists,
            // contacts), registers each entry with AccountList.addEntry, and records which field
            // the picked addresses will fill.
            AccountList addressList = ((Account)session).getAddressBook();

            AccountList accountList = ((Account)session).getAccounts();
            String[][] distributionListAddresses = null;
            
            int i = 0;
            String[][] recentAddresses = null;
            // Mailbox types -23, 4 and 3 take their addresses from the store's grouped vectors;
            // any other type uses its recent address arrays.
            if((accountList.getMailbox().type != -23) && (accountList.getMailbox().type != 4) && (accountList.getMailbox().type != 3)) {
                MailStore ms = accountList.getMailbox().getStore();

                String[] storedAddresses = ms.recentAddresses;
                int arrayCount = (storedAddresses != null ? storedAddresses.length : 0);
                // One row per stored address; the name column stays null when recentNames is
                // shorter or holds null at that position.
                recentAddresses = new String[arrayCount][AccountList.COLUMNS];

                for(i = 0; i < recentAddresses.length; i++) {
                    recentAddresses[i][AccountList.ADDRESS] = ms.recentAddresses[i];
                    
                    if((ms.recentNames.length > i) && (ms.recentNames[i] != null)) {
                        recentAddresses[i][AccountList.NAME] = ms.recentNames[i];

                    }

                    AccountList.addEntry(recentAddresses[i][AccountList.ADDRESS], recentAddresses[i][AccountList.NAME]);
                }
            } else {
                MailStore mailStore = accountList.getMailbox().getStore();
                Vector[] syncedAddresses = mailStore.addressGroups;
                Vector[] contactNames = mailStore.nameGroups;

                // Example: groups holding 2, null and 3 addresses give 5 rows, filled 0 to 4 in
                // group order.
                int addressCount = 0;
                
                for(int index = 0; index < mailStore.groupCount; index++) {
                    if (syncedAddresses[index] != null) {
                        addressCount += syncedAddresses[index].size();
                    }
                }

                recentAddresses = new String[addressCount][AccountList.COLUMNS];
                
                for (int mailIndex = 0; mailIndex < mailStore.groupCount; mailIndex++) {
                    if(syncedAddresses[mailIndex] != null) {
                        int currentJ = syncedAddresses[mailIndex].size();
                        
                        for(int position = 0; position < currentJ; position++) {
                            // i starts at 0 from its declaration and counts rows across all
                            // groups.
                            recentAddresses[i][AccountList.ADDRESS] = (String) syncedAddresses[mailIndex].elementAt(position);

                            if((contactNames[mailIndex] != null) && (contactNames[mailIndex].size() > position)) {
                                recentAddresses[i][AccountList.NAME] = (String) contactNames[mailIndex].elementAt(position);

                            }

                            AccountList.addEntry(recentAddresses[i][AccountList.ADDRESS], recentAddresses[i][AccountList.NAME]);
                            i++;
                        }
                    }
                }
            }

            // Distribution lists are added with no name.
            String[] distListAddresses = ((Account) session).getDistributionLists();
            int distListCount = (distListAddresses != null) ? distListAddresses.length : 0;
            distributionListAddresses = new String[distListCount][AccountList.COLUMNS];

            for(i = 0; i < distributionListAddresses.length; i++) {
                distributionListAddresses[i][AccountList.ADDRESS] = distListAddresses[i];
                distributionListAddresses[i][AccountList.NAME] = null;
                AccountList.addEntry(distributionListAddresses[i][AccountList.ADDRESS], distributionListAddresses[i][AccountList.NAME]);

            }

            addressList.setList(Lang.getString(209), recentAddresses);
            addressList.setList(Lang.getString(Lang.DISTRIBUTION_LISTS), distributionListAddresses);
            addressList.setList(Lang.getString(180), ContactSearch.getContacts());
            // The recent list is selected first.
            addressList.selectList(Lang.getString(209));

            // replyToFieldCommand targets replyToField, bccFieldCommand targets bccField, and
            // addToCommand targets ccField.
            if(cmd == replyToFieldCommand) {
                currentField = replyToField;

            } else if(cmd == bccFieldCommand) {
                currentField = bccField;
            
            } else {
                currentField = ccField;
            
            }

            // Action 1 opens the list view; the picked addresses are expected back through
            // insertAddresses.
            setNextAction((short) 1);
            
            return;

        } else if(cmd == viewRecipientsCommand) {
            // Action 2 builds and shows the recipient preview.
            setNextAction((short) 2);

            return;

        } else if (cmd == attachFileCommand) {
            // The attachment form is shown instead of returning to the composer.
            controller.prepareAttachment();

            MailFormController mailFormController = new MailFormController(controller);
            controller.show(mailFormController.createAttachForm(mailFormController, session, true));

            return;
        }

        // Reached by addCc, back, clear, bcc and discard branches, all of which end with the
        // composer redisplayed.
        setNextAction((short) 0);
        
    }
    
    /**
     * Stores the action and runs it at once, so callers never need a separate runNextAction call.
     */
    public final void setNextAction(short newAction) {
        nextAction = newAction;
        runNextAction();

    }

    private static String[] splitAddresses(String inAddressList) {
        if(StringUtils.isEmpty(inAddressList)) {
            return new String[0];

        } else {
            Vector addresses = new Vector();
            String[] addressArray = null;
            int lastChar = skipSeparators(inAddressList, 0);

            // The last piece is still collected because findSeparator reports the string length
            // when no separator remains; the loop ends only when the start passes the end.
            for (int[] indices = findSeparator(inAddressList, lastChar); indices[0] > -1; indices = findSeparator(inAddressList, lastChar)) {
                addresses.addElement(inAddressList.substring(lastChar, indices[0]));
                lastChar = indices[1];
            }
            
            addressArray = new String[addresses.size()];

            for(int i = 0; i < addresses.size(); i++) {
                addressArray[i] = ((String) addresses.elementAt(i)).trim();

            }

            return addressArray;

        }
    }

    private static final int[] findSeparator(String inAddressList, int startFrom) {
        if(StringUtils.isEmpty(inAddressList)) {
            return (new int[] {-1, -1});
            
        } else {
            if((startFrom >= inAddressList.length()) || (startFrom < 0)) {
                return (new int[] {-1, -1});

            } else {
                // Starting at the length makes the end of the text act as a final separator.
                int minimumIndex = inAddressList.length();
                
                for(int i = 0; i < separators.length(); i++) {
                    int tempIndex;
                    
                    if(((tempIndex = inAddressList.indexOf(separators.charAt(i), startFrom)) < minimumIndex) && (tempIndex > -1)) {
                        minimumIndex = tempIndex;

                    }
                }

                startFrom = skipSeparators(inAddressList, minimumIndex + 1);

                return (new int[] {minimumIndex, startFrom});

            }
        }
    }

    /**
     * Returns the first index at or after skipFrom that is not a separator, or the length when all
     * remaining characters are separators.
     */
    private static final int skipSeparators(String inAddressList, int skipFrom) {
        for(boolean done = false; skipFrom < inAddressList.length(); skipFrom++) {
            // XOR with true negates the test, so the loop stops at the first non-separator.
            if((done = (separators.indexOf(inAddressList.charAt(skipFrom)) > -1)) ^ true) {
                break;

            }
        }

        return skipFrom;

    }

    /**
     * Appends the picked addresses to currentField, adding a separator first when the text does
     * not already end in one. Example in semicolon mode: "x@y" plus ["p@q", "r@s"] gives
     * "x@y;p@q;r@s;". With alwaysSeparateWithSpace, spaces go only between the new addresses.
     */
    public final boolean insertAddresses(String[] addressList, boolean alwaysSeparateWithSpace) {
        boolean isWithinLimit = true;

        // A null list changes nothing and counts as within the limit.
        if (addressList == null) {
            return true;
        }

        int fieldIndex = 0;
        String fieldText = getFieldText(indexOfField(currentField));
        String addition = "";

        if (fieldText.length() != 0) {
            char lastChar = fieldText.charAt(fieldText.length() - 1);

            for (int i = 0; i < separators.length(); i++) {
                if (lastChar == separators.charAt(i)) {
                    fieldIndex = 1;
                    break;

                }
            }

            // fieldIndex is reused here as a flag: 1 when the text already ends in a separator.
            if(fieldIndex == 0) {
                if(alwaysSeparateWithSpace) {
                    addition += " ";
                
                } else {
                    addition += ";";

                }
            }
        }

        // Only address lengths are counted, not separators. With 280 characters present, picks of
        // 12 and 10 reach 292 and then 302, so nothing is inserted and an alert is shown.
        int fieldLength = fieldText.length();

        for(int i = 0; i < addressList.length; i++) {
            fieldLength += addressList[i].length();
            // 300 matches the maximum length buildForm gives the address fields.
            if(fieldLength >= 300) {
                isWithinLimit = false;
                break;

            }

            addition += addressList[i];
            if(alwaysSeparateWithSpace) {
                if(i != addressList.length - 1) {
                    addition += " ";

                }
            } else {
                addition += ";";

            }
        }

        if(isWithinLimit) {
            
            // Only fields 1, 2, 5 and 6 take addresses; subject or body as the current field gets
            // no text but is still focused below.
            fieldIndex = indexOfField(currentField);
            Object cField = null;

            switch(fieldIndex) {
                case 1:
                    cField = toField;
                    break;

                case 2:
                    cField = ccField;
                    break;

                case 5:
                    cField = bccField;
                    break;

                case 6:
                    cField = replyToField;
                    break;

                default:
                    break;

            }

            if(cField != null) {
                setFieldText(fieldIndex, fieldText + addition);

            }

            focusField(fieldIndex);

        } else {
            Form2 warnForm = MailFormController.createAlert(1114674, Lang.getString(98), this, null);

            BaseController.controller.show(warnForm);

        }

        return isWithinLimit;
        
    }

    public final short getSendMode() {
        return sendMode;
    
    }

    /**
     * Runs the action chosen by setNextAction. Action 2 lists the recipients a reply or reply-all
     * would reach, under the first recipient caption, and the copies under the caption bccField
     * uses.
     */
    public final void runNextAction() {
        
        switch (nextAction) {
            case 0:
                showComposer();
                return;

            // The list view opens only when the account has an address book; otherwise nothing new
            // is shown.
            case 1:
                if (BaseController.isBlocked()) {
                    BaseController.controller.unblock();
                }
                
                if (((Account) session).getAddressBook() != null) {
                    new MailFormController(controller).showListView(session);
                
                }

                return;
                
            // buildCommands offers this action only for toField in modes 2 and 6 and in
            // compose-mode-1 replies, so the default case below serves mode 2.
            case 2: {
                if (BaseController.isBlocked()) {
                    BaseController.controller.unblock();
                }
                
                previewForm = new Form2(this, (byte) 0);

                previewForm.setScrollable(false);

                String[] allEmails = null;
                String[] copies;
                String[] bcopies = null;
                
                // Modes 1 and 5 list the sender only in compose mode 1; otherwise allEmails stays
                // null and only copies appear.
                switch (sendMode) {
                    case 1:
                    case 5:
                        if (Settings.getComposeMode() == 1) {
                            (allEmails = new String[1])[0] = senderText;

                        }

                        break;

                    // Mode 6 takes the draft's saved arrays, with the sender in front.
                    case 6:
                        (allEmails = new String[toAddresses.length + 1])[0] = senderText;
                        System.arraycopy(toAddresses, 0, allEmails, 1, toAddresses.length);
                    
                        bcopies = ccAddresses;
                        
                        break;

                    // Other modes read the original message's To and Cc lists from the store, with
                    // the sender in front.
                    default:
                        copies = Settings.toArray(messageStore.getTo(messageId));
                        (allEmails = new String[copies.length + 1])[0] = senderText;

                        System.arraycopy(copies, 0, allEmails, 1, copies.length);
                    
                        bcopies = Settings.toArray(messageStore.getCc(messageId));

                        break;
                }

                if (allEmails != null) {
                    allEmails = removeAddress(allEmails, ownAddress);

                }

                // When the sender is the own address, removeAddress dropped it too, so it is put
                // back first. Example: sender and own "me@x", To ["me@x", "b@x"] gives [me, me,
                // b], then [b], then [me@x, b@x].
                if (ownAddress.equals(senderText)) {
                    copies = allEmails;
                    (allEmails = new String[allEmails.length + 1])[0] = senderText;

                    System.arraycopy(copies, 0, allEmails, 1, copies.length);
                
                }

                if (bcopies != null) {
                    bcopies = removeAddress(bcopies, ownAddress);
                
                }

                LabelItem listLabel = FormItem.createLabel(previewForm, Lang.getString(147), false, true);

                previewForm.append(listLabel);

                // Each entry but the last gets a trailing comma.
                int frontPage = (allEmails != null) ? allEmails.length : 0;
                String postfix;
                
                if ((allEmails != null) && (frontPage > 0)) {
                    for(int i = 0; i < frontPage; i++) {
                        postfix = "";

                        if(i < frontPage - 1) {
                            postfix = ",";

                        }

                        allEmails[i] = (allEmails[i] + postfix);

                        previewForm.appendItems(FormItem.createTextItems(previewForm, allEmails[i], false, false, 0, false, 0, false), true);
                    
                    }
                }

                if ((bcopies != null) && (bcopies.length > 0)) {
                    previewForm.append(FormItem.createLabel(previewForm, " ", false, true));

                    listLabel = FormItem.createLabel(previewForm, Lang.getString(123), false, true);
                
                    previewForm.append(listLabel);

                    frontPage = bcopies.length;
                    for(int i = 0; i < frontPage; i++) {
                        postfix = "";
                        
                        if(i < frontPage - 1) {
                            postfix = ",";

                        }

                        bcopies[i] = (bcopies[i] + postfix);

                        previewForm.appendItems(FormItem.createTextItems(previewForm, bcopies[i], false, false, 0, false, 0, false), true);

                    }
                }

                // The preview has only the back command, which returns through onCommand to the
                // composer.
                previewForm.setDefaultCommand((Command) null);
                previewForm.addCommand(backCommand);

                BaseController.controller.show(previewForm);

                break;
            }

            default:
                break;

        }
    }

    private static final int indexOfInvalidAddress(String[] addresses) {
        int atPosition;
        int dotPosition;
        int fieldLength;
        
        for(int i = 0; i < addresses.length; i++) {
            if(addresses[i].indexOf(" ") != -1) {
                return i;

            }

            atPosition = addresses[i].indexOf("@");
            
            dotPosition = addresses[i].indexOf(".", atPosition);
            fieldLength = addresses[i].length();
            
            if((atPosition <= 0) || (dotPosition <= atPosition + 1) || (dotPosition >= fieldLength - 1)) {
                return i;

            }
        }
        return -1;
    }

    /**
     * Checks fields 2, 5 and 6 in that order and stops at the first bad address, focusing that
     * field. Only then are the recent addresses recorded and the message dispatched by mode.
     */
    private void checkAndSend() {
        if(indexOfInvalidAddress(splitAddresses(getFieldText(2))) != -1) {
            focusField(2);

            Form2 warnForm = MailFormController.createAlert(1114674, Lang.getString(112), this, null);

            BaseController.controller.show(warnForm);

            return;

        } else if(indexOfInvalidAddress(splitAddresses(getFieldText(5))) != -1) {
            focusField(5);

            Form2 warnForm = MailFormController.createAlert(1114674, Lang.getString(112), this, null);

            BaseController.controller.show(warnForm);

            return;

        } else if(indexOfInvalidAddress(splitAddresses(getFieldText(6))) != -1) {
            focusField(6);

            Form2 warnForm = MailFormController.createAlert(1114674, Lang.getString(112), this, null);

            BaseController.controller.show(warnForm);

            return;

        }

        ((Account) session).addRecentAddresses(splitAddresses(getFieldText(2)));

        // Defaults are the mailbox's folder and the open message id; drafts of modes 5 to 7
        // replace them with the folder, original id and headers stored with the draft.
        String downstreamSentState = (mailbox == null) ? "" : mailbox.folderName;

        String downstreamAccountId = messageId;
        String headersText = "";

        // Mode 4 is excluded, so a new-message draft sends with empty header text.
        if ((sendMode >= 5) && (sendMode <= 7) && (!StringUtils.isEmpty(messageId))) {
            int msgIdx = messageStore.indexOf(messageId);
        
            try {
                messageStore.ensureLoaded(msgIdx);

                downstreamSentState = messageStore.folders[msgIdx];
                downstreamAccountId = messageStore.originalIds[msgIdx];
                headersText = messageStore.headers[msgIdx];

            } catch (IndexOutOfBoundsException ioobe) {
            }
        }

        boolean sendDraft = false;

        // The option box is read only when it exists.
        if((showOptions) && (draftCheck != null)) {
            sendDraft = isDraftChecked();

        }

        String composeContent = getFieldText(4);

        // The receipt box controls whether the account signature is appended after a blank line.
        if(isReceiptChecked()) {
            composeContent = composeContent + "\n\n" + Settings.getSignature(((Account) session).getKey());

        }

        // Draft modes pass their own message id as the last id, so the callback can deal with the
        // stored draft; other modes pass "".
        switch(sendMode) {
            case 0:
            case 4:
                controller.sendNew(splitAddresses(getFieldText(2)), getFieldText(3), composeContent, null, splitAddresses(getFieldText(5)), splitAddresses(getFieldText(6)), (sendMode == 4) ? messageId : "", sendDraft);
                return;

            case 1:
            case 5:
                controller.sendReply(splitAddresses(getFieldText(2)), splitAddresses(getFieldText(5)), splitAddresses(getFieldText(6)), getFieldText(3), composeContent, null, downstreamSentState, downstreamAccountId, (sendMode == 5) ? messageId : "", headersText, sendDraft);
                return;

            case 2:
            case 6: {
                String[] fieldTos = splitAddresses(getFieldText(2));
                String[] fieldCcs = splitAddresses(getFieldText(5));

                controller.sendReplyAll(fieldTos, fieldCcs, splitAddresses(getFieldText(6)), getFieldText(3), composeContent, null, downstreamSentState, downstreamAccountId, (sendMode == 6) ? messageId : "", headersText, sendDraft);
                return;
            }
                
            case 3:
            case 7:
                controller.sendForward(splitAddresses(getFieldText(2)), splitAddresses(getFieldText(5)), splitAddresses(getFieldText(6)), getFieldText(3), composeContent, downstreamSentState, downstreamAccountId, null, null, (sendMode == 7) ? messageId : "", headersText, sendDraft);
                break;

            default:
                break;

        }
    
    }

    /**
     * Builds the command list for the given widget: send always, a picker for the recipient
     * fields, save when allowed, the add or clear command for field 2, the bcc or clear pair
     * command and attach.
     */
    public final Command[] buildCommands(Widget field, Form2 form) {
        // currentField follows the widget commands were last built for, so insertAddresses writes
        // into it.
        if(currentField != field) {
            currentField = field;

        }

        Vector showCommands = new Vector(1);

        // In layouts where toField holds the recipients, focus arriving from a different widget
        // activates it once, unless lastFocused is null.
        if((field == toField) && ((sendMode == 2) || (sendMode == 6) || (((sendMode == 1) || (sendMode == 5)) && (Settings.getComposeMode() == 1)))) {
            showCommands.addElement(viewRecipientsCommand);

            if((!focusShifted) && (lastFocused != field) && (lastFocused != null)) {
                ((FormItem) field).activate();

                focusShifted = true;

            }
        }

        showCommands.addElement(sendCommand);

        // ccField gets the same activation, but only in mode 1.
        if (field == ccField) {
            if ((!focusShifted) && (lastFocused != field) && (lastFocused != null) && (sendMode == 1)) {
                ((FormItem)field).activate();

                focusShifted = true;
            }

            showCommands.addElement(addToCommand);

        } else if(field == bccField) {
            showCommands.addElement(bccFieldCommand);

        } else if(field == replyToField) {
            showCommands.addElement(replyToFieldCommand);

        }

        // Updated before the commands are returned, so the next call compares against this widget.
        lastFocused = field;

        boolean hasConnection = true;

        // For modes 0 to 3 save is offered only when the account reports a mailbox; draft modes
        // always get it.
        if ((sendMode >= 0) && (sendMode <= 3)) {
            Mailbox activeMailbox = ((Account) session).getMailbox();
        
            hasConnection = (activeMailbox != null);
        
        }

        if(hasConnection) {
            showCommands.addElement(saveDraftCommand);

        }

        // The default layout gets neither command. In layouts where toField carries the
        // recipients, a shown ccField gets clearToCommand and a hidden one gets addCcCommand.
        if(((sendMode != 2) && (sendMode != 6) && (((sendMode != 1) && (sendMode != 5)) || (Settings.getComposeMode() != 1))) || (isFieldShown(2))) {
            if((sendMode == 2) || (sendMode == 6) || (((sendMode == 1) || (sendMode == 5)) && (Settings.getComposeMode() == 1))) {
                showCommands.addElement(clearToCommand);

            }
        } else {
            showCommands.addElement(addCcCommand);

        }

        // Fields 5 and 6 move together, so either one being shown offers the clear command.
        if(!isFieldShown(5) && !isFieldShown(6)) {
            showCommands.addElement(bccCommand);

        } else {
            showCommands.addElement(clearCommand);

        }

        showCommands.addElement(attachFileCommand);

        Command[] showArray = new Command[showCommands.size()];
        showCommands.copyInto(showArray);

        return showArray;
    }

    public final void onSelect(Widget selectedWidget) { }

    /**
     * Compares trimmed, case-sensitive text and keeps the surviving entries untrimmed, in their
     * original order; every copy of the address is removed.
     */
    private static String[] removeAddress(String[] addressesIn, String addressToRemove) {

        addressToRemove = addressToRemove.trim();

        Vector addressVector = new Vector(1);

        for(int i = 0; i < addressesIn.length; i++) {
            int compareI = addressesIn[i].trim().compareTo(addressToRemove);
        
            if(compareI != 0) {
                addressVector.addElement(addressesIn[i]);

            }
        }

        String[] returnArray = new String[addressVector.size()];

        addressVector.copyInto(returnArray);

        return returnArray;

    }

    /**
     * Always reports not busy.
     */
    public final boolean isBusy() {
        return false;

    }

}
