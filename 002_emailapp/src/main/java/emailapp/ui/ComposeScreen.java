package emailapp.ui;

import emailapp.app.Callback;
import emailapp.settings.Settings;
import emailapp.lang.Lang;
import emailapp.util.StringUtils;
import emailapp.widget.Spacer;
import emailapp.ui2.ActionHandler;
import emailapp.ui2.ChoiceItem;
import emailapp.ui2.Form2;
import emailapp.ui2.FormItem;
import emailapp.ui2.Widget;
import emailapp.ui3.BaseController;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class ComposeScreen implements ActionHandler {

    private static String placeholder = Lang.getString(182);

    static {
        Lang.getString(183);
    }

    private Command backCommand;
    private Command selectCommand;
    private Command sendCommand;
    private Form2 form, addressPicker, sendConfirm, discardConfirm;
    private Spacer spacer;
    private String originalAddress;
    private String originalCc;
    private String body;
    private FormItem toField, subjectField, bodyField, senderField, lastFocusedField;
    private String hintText, prefixText, suffixText;
    private int messageIndex, action, sentinelId;
    private String address;
    private short mode = -1;
    private boolean hasPlaceholder=false, placeholderCleared=false;
    private boolean sendOnly,readOnly;
    private boolean receiptRequested;
    private FormItem receiptField;
    private int maxLines;
    private int maxChars;
    private boolean promptShown=false; // whether the prompt has been shown

    private Object target;
    private Callback callback;
    private ChoiceItem detailsGroup;
    private Object[] pendingArgs; // arguments kept so handleCommand() can be repeated from setSaving()

    private boolean saving = false;
    private boolean saved = false;


    // Reply mode: no sender or subject field
    public ComposeScreen(int action, Image iconImage
            , String address, String body, String subject, String cc
            , boolean allowDelivConf, boolean allowReadConf, boolean sendOnly, boolean promptForSavePath
            , int messageIndex, Object target, Object[] args, Callback c, boolean promptUser
            , boolean allowReadReceipt) {
        // Reply style (1): no sender or subject field. Read confirmation is passed on as readOnly,
        // and sendOnly is always false.
        this((short) 1, action, "", address, body, cc, "", allowDelivConf, allowReadConf, false, messageIndex, target, null, c, promptUser);
    }

    // Compose mode: with sender and subject fields
    public ComposeScreen(int action, Image iconImage
            , String sender, String address, String body, String title, String cc, String subject
            , boolean allowDelivConf, boolean allowReadConf,
            boolean sendOnly, boolean promptForSavePath, int messageIndex
            , Object target, Object[] args, Callback c, boolean promptUser, boolean allowReadReceipt) {
        // Compose style (0): readOnly and sendOnly are both false here.
        this((short) 0, action, sender, address, body, cc, subject, allowDelivConf, false, false, messageIndex, target, null, c, promptUser);
    }

    private ComposeScreen(short style, int action, String sender, String to, String body, String cc, String subject,
            boolean allowDelivConf, boolean allowReadConf, boolean sendOnly, int messageIndex, Object target, Object[] args, Callback c, boolean promptUser) {
        Callback callback = c;
        this.callback = callback;
        this.target = target;
        this.mode = style;
        this.messageIndex = messageIndex;
        this.action = action;
        this.readOnly = allowReadConf;
        this.sendOnly = sendOnly;

        String originalAddress;

        // address holds the domain suffix of the recipient and starts from the cc value.
        this.address = cc;

        prefixText = null;
        suffixText = null;
        hintText = null;

        Settings.loadAccount(this.action);

        // If the user doesn't want to be prompted don't do so
        if (!promptUser) {
            // Marking the prompt as already shown means the receipt notice never appears.
            promptShown = true;
        }

        if (Settings.hasTheme(action)) {
            Form2.setDefaultStyle(
                    (short) 2);
            Form2.setDefaultTheme(
                    Settings.getThemeName("" + action));
        } else {
            Form2.setDefaultStyle(
                    (short) 0);
        }

        // Field length limits from the account settings
        String[] bds = Settings.getProvider(this.action);
        // Without account data both limits stay 0. A non-numeric entry throws
        // NumberFormatException.
        if (bds != null) {
            maxLines = Integer.parseInt(bds[10]);
            maxChars = Integer.parseInt(bds[11]);
        }

        // Create the form
        form = new Form2(this, (byte) 0);

        boolean singleLine = false;
        if (Settings.hasTheme(action)) {
            Form2.setDefaultStyle(
                    (short) 2);
        } else {
            Form2.setDefaultStyle(
                    (short) 0);
        }

        form.initLayout();

        form.setEnabled(false);

        // Setup the back command
        backCommand = form.addCommand(Lang.getString(194));

        // Setup the select command
        if (style == 0x1) {
            selectCommand = form.addCommand(Lang.getString(Lang.REPLY_COMMAND));
        } else {
            form.append(FormItem.createLabel(form, Lang.getString(154), 1));
            selectCommand = form.addCommand(Lang.getString(201));
        }

        if (Settings.hasTheme(action)) {
            Form2.setDefaultStyle(
                    (short) 2);
        }

        String sendLabel;
        if (this.mode == 0x0) {
            sendLabel = Lang.getString(188);
        } else {
            sendLabel = Lang.getString(186);
        }
        sendCommand = form.createCommand(sendLabel);

        // Bind the send command to the form
        form.registerCommand(sendCommand);

        // Null or empty inputs are stored as "", so the later equals comparisons never see null.
        originalAddress = (StringUtils.isEmpty(to) ? "" : to);
        this.originalAddress = originalAddress;

        this.originalCc = (StringUtils.isEmpty(cc) ? "" : cc);

        int mask = 0;
        // An editable reply gets a single-line To field with mask 1. Every other case gets a
        // multi-line field with mask 33554433.
        if (style != 0 && !readOnly) {
            singleLine = true;
            mask = 1;
        } else {
            singleLine = false;
            mask = 33554433;
        }

        toField = FormItem.createTextField(form, Lang.getString(Lang.TO_LABEL), originalAddress, mask, maxLines, singleLine);

        if (!StringUtils.isEmpty(address)) {
            toField.setSuffix(address);
        }

        this.body = (StringUtils.isEmpty(body) ? "" : body);
        mask = 65536;

        // Flag 0x80000 is added to the body mask unless account value 13 is "1".
        if (!"1".equals(Settings.getProviderValue(action, (short) 13))) {
            mask |= 0x80000;
        }

        sentinelId = -2;

        bodyField = FormItem.createTextBox(form, Lang.getString(119), sentinelId, this.body, mask, maxChars);
        // 524288 is the same bit as 0x80000. It is set on the body except in reply style and
        // cleared after a send.
        if (style != 1) {
            bodyField.setFlag(524288, true);
        }

        // Setup the from and subject fields
        if (this.mode == 0) {
            senderField = FormItem.createInputField(form, Lang.getString(118), (StringUtils.isEmpty(sender) ? "" : sender), 0, maxLines);
            subjectField = FormItem.createInputField(form, Lang.getString(120), (StringUtils.isEmpty(subject) ? "" : subject), 2, maxLines);
        }

        "1".equals(Settings.getProviderValue(action, (short) 7));
        int[] options = {1117248, 1117249};
        receiptField = FormItem.createChoice(form, null, 2, new String[]{Lang.getString(Lang.RECEIPT_OPTION)}, options);

        // Bind the appropriate fields to the form
        if (this.mode == 0) {
            form.append(senderField);
        }

        form.append(toField);
        form.append(bodyField);

        detailsGroup = FormItem.createGroup(form, Lang.getString(1), false, true);
        form.append(detailsGroup);

        if (receiptField != null) {
            form.append(receiptField);
        }

        // This throws NumberFormatException if account value 8 is missing or not numeric. A reply
        // with value 1 never starts with the delivery receipt ticked.
        if (Integer.parseInt(Settings.getProviderValue(action, (short) 8)) == 1 && style == 1) {
            allowDelivConf = false;
        }

        this.receiptRequested = allowDelivConf;

        if (receiptField != null) {
            receiptField.setSelected(0, receiptRequested);
        }

        // Default focus appropriately
        if (style == 0) {
            form.setFocus(senderField);
        } else {
            if (singleLine) {
                form.setFocus(toField);
            } else {
                form.setFocus(bodyField);
            }
        }

        // Setup the spacer field
        spacer = Spacer.create(form);
        form.append(spacer);
    }

    public final void setSaving(boolean savingMessage) {
        saving = savingMessage;
        if (!saving) {
            showAddressPicker();
            return;
        }

        // Replays the command stored by the last handleCommand call, so handleCommand must have
        // run at least once before setSaving(true), or pendingArgs is still null.
        handleCommand((Command) pendingArgs[0], (Widget) pendingArgs[1], (Form2) pendingArgs[2]);
    }

    private void handleCommand(Command cmd, Widget disp, Form2 form) {
        // Keep the arguments so setSaving(true) can run this same command again with saving set.
        pendingArgs = new Object[]{cmd, disp, form};

        String[] messageRow = null;

        // Reload the stored values of the message being edited
        if (messageIndex != -1) {
            messageRow = Settings.getEntry(messageIndex);
            originalAddress = messageRow[5];

            body = Settings.getPassword(messageRow);
            originalCc = messageRow[17];
        }

        // Split a typed address into the local part and the domain
        boolean parsingForAddrPicker = mode == 1 && !readOnly;
        // Only a reply that is not read-only has its typed address split into a local part and a
        // domain, and action 27 is left as typed.
        if (parsingForAddrPicker && action != 27) {
            if (StringUtils.isEmpty(address)) {
                String writtenAddress = "";
                int atLoc = -1;
                if (!StringUtils.isEmpty(writtenAddress = toField.getText().trim())
                        && (atLoc = writtenAddress.lastIndexOf('@')) != -1) {

                    if (!Settings.keepsFullAddress(action, placeholderCleared)) {
                        address = writtenAddress.substring(atLoc, writtenAddress.length());
                        toField.setText(writtenAddress.substring(0, atLoc));
                    }

                }
            } else {
                // Once a domain is chosen, a typed domain is dropped at the first '@' unless the
                // account keeps full addresses.
                if (!Settings.keepsFullAddress(action, placeholderCleared)) {
                    String writtenAddress = "";
                    int atLoc = -1;
                    if (!StringUtils.isEmpty(writtenAddress = toField.getText().trim())
                            && (atLoc = writtenAddress.indexOf('@')) != -1) {
                        toField.setText(writtenAddress.substring(0, atLoc));
                    }
                }
            }
        }

        // Compares the recipient as shown (field text plus domain suffix) with the stored pair.
        // "bob" + "@x.org" matches an original of "bob" and "@x.org", and an empty suffix counts
        // as "".
        boolean recipHasChanged = !(toField.getText() + (StringUtils.isEmpty(address) ? "" : address)).equals(originalAddress + (StringUtils.isEmpty(originalCc) ? "" : originalCc));
        // Taken before originalAddress is overwritten below, so the outgoing check still sees the
        // address the message had before the edit.
        String savedOrigAddr = originalAddress;
        boolean bodyHasChanged = !bodyField.getText().equals(body);

        // Closing the send confirmation comes back here, so the send is retried after the receipt
        // notice has been shown once.
        if (cmd == selectCommand
                || ((form == sendConfirm) && (cmd == Form2.CLOSE_COMMAND))) {
            String badIf = null;

            // Only reply mode requires a recipient and a body. The field found empty gets focus
            // again when the form is shown.
            if (mode != 0) {
                if (StringUtils.isEmpty(toField.getText())) {
                    lastFocusedField = toField;
                    badIf = Lang.getString(Lang.MISSING_RECIPIENT);
                } else if (StringUtils.isEmpty(bodyField.getText())) {
                    lastFocusedField = bodyField;
                    badIf = Lang.getString(108);
                }
            }

            if (badIf != null) {
                Form2 notice = MailFormController.createAlert(1114674
                        , badIf, this, null);
                callback.showForm(notice);
                return;
            }

            // From here the entered values become the new baseline for later change checks.
            this.originalAddress = toField.getText();
            this.originalCc = address;
            body = bodyField.getText();

            if (recipHasChanged
                    && messageIndex != -1) {
                // Recipient has changed, clear the flag
                int newPolicy = Settings.parseInt(messageRow[14], 0x0) & ~2;
                Settings.setValue(messageIndex, 14, String.valueOf(newPolicy), true);

                if (!StringUtils.isEmpty(savedOrigAddr)) {
                    // An outgoing message whose recipient changed is reopened instead of sent,
                    // unless this run was started through setSaving(true).
                    boolean outgoing = 0x1 == Integer.parseInt(messageRow[3]);
                    if (outgoing) {
                        if (!saving) {
                            int iteratorRow = Integer.parseInt(messageRow[0]);
                            callback.openMessage(iteratorRow, true);
                            return;
                        }
                    }
                }
            }

            // A reply with an unchanged recipient and unchanged receipt choice sends directly. The
            // receipt notice is the only thing that can hold it back.
            if (mode != 0
                    && !recipHasChanged
                    && (!bodyHasChanged || !receiptRequested)
                    && receiptRequested == (receiptField != null ? receiptField.isSelected(0) : false)) {
                // The notice is shown once per screen, and only when a receipt is ticked and
                // account value 7 is "1".
                if (promptShown || !receiptField.isSelected(0)
                        || !"1".equals(Settings.getProviderValue(action, (short) 7))) {
                    String to = StringUtils.strip(' ', toField.getText());
                    boolean sendRequested = (receiptField == null ? false : receiptField.isSelected(0));

                    callback.sendMessage(this.messageIndex, null, null, to, this.address, this.bodyField.getText(), sendRequested, target, this.action, true, true);
                    this.saved = true;
                    saving = false;
                    return;
                }
                // Set before showing the notice, so closing it and selecting again sends instead
                // of asking a second time.
                promptShown = true;
                badIf = Lang.getString(Lang.RECEIPT_NOTICE);
                sendConfirm = MailFormController.createAlert(1114674
                        , badIf, this, null);
                BaseController.controller.show(sendConfirm);
            } else if (!promptShown && receiptField.isSelected(0)
                    && "1".equals(Settings.getProviderValue(action, (short) 7))) {
                // Ask before sending with a receipt request
                promptShown = true;
                badIf = Lang.getString(Lang.RECEIPT_NOTICE);
                sendConfirm = MailFormController.createAlert(1114674
                        , badIf, this, null);
                BaseController.controller.show(sendConfirm);
            } else if (mode == 0
                    && Settings.needsConfirmation(senderField.getText(), action, messageIndex)) {
                badIf = Lang.getString(84);
                discardConfirm = MailFormController.createAlert(1114674
                        , badIf, this, null);
                BaseController.controller.show(discardConfirm);
            } else {

                String to, from, subject;
                boolean sendRequested;

                // Spaces are stripped from the recipient. Sender and subject exist only in compose
                // mode, so a reply passes null for both.
                to = StringUtils.strip(' ', toField.getText());
                from = (mode == 0 ? senderField.getText() : null);
                subject = (mode == 0 ? subjectField.getText() : null);
                sendRequested = (receiptField == null ? false : receiptField.isSelected(0));

                callback.sendMessage(this.messageIndex, from, subject, to, this.address, this.bodyField.getText(), sendRequested, target, this.action, true, true);
                this.saved = true;
                saving = false;
            }
        } else if (cmd == sendCommand) {

            // When both readOnly and sendOnly are set, this shows a plain message and leaves the
            // fields active.
            if (readOnly && sendOnly) {
                BaseController.controller.show(BaseController.packPlainString(null));
                return;
            }

            ((Widget) toField).setActive(false);
            ((Widget) bodyField).setActive(false);

            // The fields are deactivated and the form released before the next screen is shown.
            this.form.release();

            BaseController.controller.show(BaseController.packPing());
        } else if (cmd == backCommand) {

            // Yields once before the form closes.
            Thread.yield();

            this.form.close(true);
        }
    }


    /**
     * Actions 1, 4 and 7 need a domain. While none is chosen, and the placeholder has not been
     * picked, the domain list is shown instead of the form.
     */
    public final void showAddressPicker() {
        // Offer the domain list for these account types while no domain is chosen
        if ((action == 1
                || action == 4
                || action == 7) && StringUtils.isEmpty(address)
                ) {
            if (!placeholderCleared) {
                String cc = "";
                if (messageIndex != -1) {
                    cc = Settings.getValue(messageIndex, 17);
                }

                String[] addresses = null;

                // Actions 4 and 1 get the placeholder as an extra last entry, so the user can go
                // on without a domain. Action 7 gets the fixed list only.
                if (action == 4) {
                    addresses = new String[Settings.extendedDomains.length + 0x1];
                    System.arraycopy(Settings.extendedDomains, 0, addresses, 0, Settings.extendedDomains.length);
                    addresses[addresses.length - 1] = placeholder;
                    hasPlaceholder = true;
                } else if (action == 7) {
                    addresses = new String[Settings.fixedDomains.length];
                    System.arraycopy(Settings.fixedDomains, 0, addresses, 0, Settings.fixedDomains.length);
                    hasPlaceholder = false;
                } else if (action == 1) {
                    addresses = new String[Settings.defaultDomains.length + 0x1];
                    System.arraycopy(Settings.defaultDomains, 0, addresses, 0, Settings.defaultDomains.length);
                    addresses[addresses.length - 1] = placeholder;
                    hasPlaceholder = true;
                } else {
                    // This branch is never reached because of the action check above. It would
                    // share the array rather than copy it.
                    addresses = Settings.defaultDomains;
                }

                addressPicker = MailFormController.createSelectionForm(Lang.getString(141)
                        , addresses, cc, this);

                Callback.current.showForm(addressPicker);
            } else {
                // Restore the last focused field
                if (form != null && lastFocusedField != null) {
                    form.setFocus(lastFocusedField);
                    lastFocusedField = null;
                }

                // After a send, the body flag set at construction is cleared the next time the
                // form is shown.
                if (saved) {
                    saved = false;
                    bodyField.setFlag(524288, false);
                }

                BaseController.controller.show(form);
            }

        } else {
            // Restore the last focused field
            if (form != null && lastFocusedField != null) {
                form.setFocus(lastFocusedField);
                lastFocusedField = null;
            }

            if (saved) {
                saved = false;
                bodyField.setFlag(524288, false);
            }

            BaseController.controller.show(form);
        }
    }

    public final void onCommand(Command cmd, Widget disp, Form2 form) {
        if (form == addressPicker) {
            // Handle the address picking command
            if (cmd == Form2.SELECT_COMMAND) {
                // Bind the selected value
                address = ((FormItem) form.getSelectedItem()).getText();

                // Picking the placeholder leaves the domain empty and sets placeholderCleared, so
                // the picker is not offered again for this screen.
                if (hasPlaceholder && (!placeholderCleared) && (address.compareTo(placeholder) == 0x0)) {
                    address = "";
                    placeholderCleared = true;
                }

                // Only a real domain becomes the To field suffix.
                if (toField != null && !StringUtils.isEmpty(address)
                        && (action == 1
                        || action == 4
                        || action == 7)) {
                    toField.setSuffix(address);
                }

                callback.refresh();
                showAddressPicker();
            } else if (cmd == Form2.BACK_COMMAND) {
                BaseController.controller.show(BaseController.packPing());
            }
        } else if (cmd == Form2.CLOSE_COMMAND && (form != sendConfirm)) {
            if (form == discardConfirm) {
                this.form.setFocus(senderField);
            }
            showAddressPicker();
        } else {
            handleCommand(cmd, disp, form);
        }
    }

    /**
     * The select command is offered only on the four input fields. Every other widget gets an
     * empty array, never null.
     */
    public final Command[] buildCommands(Widget disp, Form2 form) {
        Command[] cmds;

        boolean selectCommandTargetted = false;

        if (disp == toField
                || disp == senderField
                || disp == bodyField
                || disp == receiptField) {
            selectCommandTargetted = true;
        }

        if (selectCommandTargetted) {
            cmds = new Command[]{selectCommand};
        } else {
            cmds = new Command[0];
        }

        return cmds;
    }

    public final void onSelect(Widget disp) {
        // Ticking the receipt box shows the receipt notice at most once, shared with the send path
        // through promptShown.
        if (disp == receiptField
                && !promptShown && receiptField.isSelected(0)
                && "1".equals(Settings.getProviderValue(action, (short) 7))) {
            promptShown = true;

            Form2 form = MailFormController.createAlert(1114674
                    , Lang.getString(Lang.RECEIPT_NOTICE), this, null);
            BaseController.controller.show(form);
        }
    }

    /**
     * This screen never reports itself as busy.
     */
    public final boolean isBusy() {
        return false;
    }
}
