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
    private Command submitCommand;
    private Command cancelCommand;
    private Form2 form, addressPicker, sendConfirm, discardConfirm;
    private Spacer spacer;
    private String originalAddress;
    private String originalCc;
    private String password;
    private FormItem userField, portField, passwordField, accountNameField, lastFocusedField;
    private String hintText, prefixText, suffixText;
    private int messageIndex, action, sentinelId;
    private String address;
    private short mode = -1;
    private boolean hasPlaceholder=false, placeholderCleared=false;
    private boolean sendOnly,readOnly;
    private boolean rememberPassword;
    private FormItem rememberField;
    private int maxLines;
    private int maxChars;
    private boolean promptShown=false; // whether the prompt has been shown

    private Object target;
    private Callback callback;
    private ChoiceItem detailsGroup;
    private Object[] pendingArgs; // arguments kept so handleCommand() can be repeated from setSaving()

    private boolean saving = false;
    private boolean saved = false;


    // Sign-in style: no account name or port field
    public ComposeScreen(int action, Image iconImage
            , String address, String body, String subject, String cc
            , boolean allowDelivConf, boolean allowReadConf, boolean sendOnly, boolean promptForSavePath
            , int messageIndex, Object target, Object[] args, Callback c, boolean promptUser
            , boolean allowReadReceipt) {
        // Sign-in style (1): no account name or port. Read confirmation is passed on as readOnly,
        // and sendOnly is always false.
        this((short) 1, action, "", address, body, cc, "", allowDelivConf, allowReadConf, false, messageIndex, target, null, c, promptUser);
    }

    // Settings style: with account name and port fields
    public ComposeScreen(int action, Image iconImage
            , String sender, String address, String body, String title, String cc, String subject
            , boolean allowDelivConf, boolean allowReadConf,
            boolean sendOnly, boolean promptForSavePath, int messageIndex
            , Object target, Object[] args, Callback c, boolean promptUser, boolean allowReadReceipt) {
        // Settings style (0): readOnly and sendOnly are both false here.
        this((short) 0, action, sender, address, body, cc, subject, allowDelivConf, false, false, messageIndex, target, null, c, promptUser);
    }

    private ComposeScreen(short style, int action, String sender, String to, String body, String cc, String subject,
            boolean allowDelivConf, boolean allowReadConf, boolean sendOnly, int messageIndex, Object target, Object[] args, Callback c, boolean promptUser) {
        this.callback = c;
        this.target = target;
        this.mode = style;
        this.messageIndex = messageIndex;
        this.action = action;
        this.readOnly = allowReadConf;
        this.sendOnly = sendOnly;

        String originalAddress;

        // address holds the domain suffix of the user name and starts from the cc value.
        this.address = cc;

        prefixText = null;
        suffixText = null;
        hintText = null;

        Settings.loadAccount(this.action);

        // If the user doesn't want to be prompted don't do so
        if (!promptUser) {
            // Marking the prompt as already shown means the password notice never appears.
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
            submitCommand = form.addCommand(Lang.getString(Lang.SIGN_IN_COMMAND));
        } else {
            form.append(FormItem.createLabel(form, Lang.getString(154), 1));
            submitCommand = form.addCommand(Lang.getString(201));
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
        cancelCommand = form.createCommand(sendLabel);

        // Bind the cancel command to the form
        form.registerCommand(cancelCommand);

        // Null or empty inputs are stored as "", so the later equals comparisons never see null.
        originalAddress = (StringUtils.isEmpty(to) ? "" : to);
        this.originalAddress = originalAddress;

        this.originalCc = (StringUtils.isEmpty(cc) ? "" : cc);

        int mask = 0;
        // An editable sign-in gets a single-line user field with mask 1. Every other case gets a
        // multi-line field with mask 33554433.
        if (style != 0 && !readOnly) {
            singleLine = true;
            mask = 1;
        } else {
            singleLine = false;
            mask = 33554433;
        }

        userField = FormItem.createTextField(form, Lang.getString(Lang.USER_NAME_LABEL), originalAddress, mask, maxLines, singleLine);

        if (!StringUtils.isEmpty(address)) {
            userField.setSuffix(address);
        }

        this.password = (StringUtils.isEmpty(body) ? "" : body);
        mask = 65536;

        // Flag 0x80000 is added to the password mask unless account value 13 is "1".
        if (!"1".equals(Settings.getProviderValue(action, (short) 13))) {
            mask |= 0x80000;
        }

        sentinelId = -2;

        passwordField = FormItem.createTextBox(form, Lang.getString(119), sentinelId, this.password, mask, maxChars);
        // 524288 is the same bit as 0x80000. It is set on the password except in sign-in style and
        // cleared after a submit.
        if (style != 1) {
            passwordField.setFlag(524288, true);
        }

        // Setup the account name and port fields
        if (this.mode == 0) {
            accountNameField = FormItem.createInputField(form, Lang.getString(118), (StringUtils.isEmpty(sender) ? "" : sender), 0, maxLines);
            portField = FormItem.createInputField(form, Lang.getString(120), (StringUtils.isEmpty(subject) ? "" : subject), 2, maxLines);
        }

        "1".equals(Settings.getProviderValue(action, (short) 7));
        int[] options = {1117248, 1117249};
        rememberField = FormItem.createChoice(form, null, 2, new String[]{Lang.getString(Lang.REMEMBER_PASSWORD_OPTION)}, options);

        // Bind the appropriate fields to the form
        if (this.mode == 0) {
            form.append(accountNameField);
        }

        form.append(userField);
        form.append(passwordField);

        detailsGroup = FormItem.createGroup(form, Lang.getString(1), false, true);
        form.append(detailsGroup);

        if (rememberField != null) {
            form.append(rememberField);
        }

        // This throws NumberFormatException if account value 8 is missing or not numeric. A sign-in
        // form with value 1 never starts with remember password ticked.
        if (Integer.parseInt(Settings.getProviderValue(action, (short) 8)) == 1 && style == 1) {
            allowDelivConf = false;
        }

        this.rememberPassword = allowDelivConf;

        if (rememberField != null) {
            rememberField.setSelected(0, rememberPassword);
        }

        // Default focus appropriately
        if (style == 0) {
            form.setFocus(accountNameField);
        } else {
            if (singleLine) {
                form.setFocus(userField);
            } else {
                form.setFocus(passwordField);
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

            password = Settings.getPassword(messageRow);
            originalCc = messageRow[17];
        }

        // Split a typed address into the local part and the domain
        boolean parsingForAddrPicker = mode == 1 && !readOnly;
        // Only an editable sign-in form has its typed address split into a local part and a
        // domain, and action 27 is left as typed.
        if (parsingForAddrPicker && action != 27) {
            if (StringUtils.isEmpty(address)) {
                String writtenAddress = "";
                int atLoc = -1;
                if (!StringUtils.isEmpty(writtenAddress = userField.getText().trim())
                        && (atLoc = writtenAddress.lastIndexOf('@')) != -1) {

                    if (!Settings.keepsFullAddress(action, placeholderCleared)) {
                        address = writtenAddress.substring(atLoc, writtenAddress.length());
                        userField.setText(writtenAddress.substring(0, atLoc));
                    }

                }
            } else {
                // Once a domain is chosen, a typed domain is dropped at the first '@' unless the
                // account keeps full addresses.
                if (!Settings.keepsFullAddress(action, placeholderCleared)) {
                    String writtenAddress = "";
                    int atLoc = -1;
                    if (!StringUtils.isEmpty(writtenAddress = userField.getText().trim())
                            && (atLoc = writtenAddress.indexOf('@')) != -1) {
                        userField.setText(writtenAddress.substring(0, atLoc));
                    }
                }
            }
        }

        // Compares the user name as shown (field text plus domain suffix) with the stored pair.
        // "bob" + "@x.org" matches an original of "bob" and "@x.org", and an empty suffix counts
        // as "".
        boolean userHasChanged = !(userField.getText() + (StringUtils.isEmpty(address) ? "" : address)).equals(originalAddress + (StringUtils.isEmpty(originalCc) ? "" : originalCc));
        // Taken before originalAddress is overwritten below, so the outgoing check still sees the
        // address the message had before the edit.
        String savedOrigAddr = originalAddress;
        boolean passwordHasChanged = !passwordField.getText().equals(password);

        // Closing the send confirmation returns here, so the submit is retried after the password
        // notice has been shown once.
        if (cmd == submitCommand
                || ((form == sendConfirm) && (cmd == Form2.CLOSE_COMMAND))) {
            String badIf = null;

            // Only a sign-in requires a user name and a password. The field found empty gets focus
            // again when the form is shown.
            if (mode != 0) {
                if (StringUtils.isEmpty(userField.getText())) {
                    lastFocusedField = userField;
                    badIf = Lang.getString(Lang.MISSING_USER_NAME);
                } else if (StringUtils.isEmpty(passwordField.getText())) {
                    lastFocusedField = passwordField;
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
            this.originalAddress = userField.getText();
            this.originalCc = address;
            password = passwordField.getText();

            if (userHasChanged
                    && messageIndex != -1) {
                // User name has changed, clear the flag
                int newPolicy = Settings.parseInt(messageRow[14], 0x0) & ~2;
                Settings.setValue(messageIndex, 14, String.valueOf(newPolicy), true);

                if (!StringUtils.isEmpty(savedOrigAddr)) {
                    // An outgoing account with a new user opens its settings instead of signing in,
                    // unless this run was started through setSaving(true).
                    boolean outgoing = 0x1 == Integer.parseInt(messageRow[3]);
                    if (outgoing) {
                        if (!saving) {
                            int accountId = Integer.parseInt(messageRow[0]);
                            callback.showAccountSettings(accountId, true);
                            return;
                        }
                    }
                }
            }

            // A sign-in with an unchanged user name and remember choice is sent directly. The
            // password notice is the only thing that can hold it back.
            if (mode != 0
                    && !userHasChanged
                    && (!passwordHasChanged || !rememberPassword)
                    && rememberPassword == (rememberField != null ? rememberField.isSelected(0) : false)) {
                // The notice is shown once per screen, and only when remember is ticked and
                // account value 7 is "1".
                if (promptShown || !rememberField.isSelected(0)
                        || !"1".equals(Settings.getProviderValue(action, (short) 7))) {
                    String user = StringUtils.strip(' ', userField.getText());
                    boolean remember = (rememberField == null ? false : rememberField.isSelected(0));

                    callback.saveAndSignIn(this.messageIndex, null, null, user, this.address, this.passwordField.getText(), remember, target, this.action, true, true);
                    this.saved = true;
                    saving = false;
                    return;
                }
                // Set before showing the notice, so closing it and submitting again sends instead
                // of asking a second time.
                promptShown = true;
                badIf = Lang.getString(Lang.PASSWORD_NOTICE);
                sendConfirm = MailFormController.createAlert(1114674
                        , badIf, this, null);
                BaseController.controller.show(sendConfirm);
            } else if (!promptShown && rememberField.isSelected(0)
                    && "1".equals(Settings.getProviderValue(action, (short) 7))) {
                // Ask before sending with remember password ticked
                promptShown = true;
                badIf = Lang.getString(Lang.PASSWORD_NOTICE);
                sendConfirm = MailFormController.createAlert(1114674
                        , badIf, this, null);
                BaseController.controller.show(sendConfirm);
            } else if (mode == 0
                    && Settings.needsConfirmation(accountNameField.getText(), action, messageIndex)) {
                badIf = Lang.getString(84);
                discardConfirm = MailFormController.createAlert(1114674
                        , badIf, this, null);
                BaseController.controller.show(discardConfirm);
            } else {

                String user, accountName, port;
                boolean remember;

                // Spaces are stripped from the user field. Account name and port exist only in
                // settings style, so a sign-in passes null for both.
                user = StringUtils.strip(' ', userField.getText());
                accountName = (mode == 0 ? accountNameField.getText() : null);
                port = (mode == 0 ? portField.getText() : null);
                remember = (rememberField == null ? false : rememberField.isSelected(0));

                callback.saveAndSignIn(this.messageIndex, accountName, port, user, this.address, this.passwordField.getText(), remember, target, this.action, true, true);
                this.saved = true;
                saving = false;
            }
        } else if (cmd == cancelCommand) {

            // When both readOnly and sendOnly are set, this shows a plain message and leaves the
            // fields active.
            if (readOnly && sendOnly) {
                BaseController.controller.show(BaseController.packPlainString(null));
                return;
            }

            userField.setActive(false);
            passwordField.setActive(false);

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

                // After a submit, the password flag from construction is cleared the next time the
                // form is shown.
                if (saved) {
                    saved = false;
                    passwordField.setFlag(524288, false);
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
                passwordField.setFlag(524288, false);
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
                if (userField != null && !StringUtils.isEmpty(address)
                        && (action == 1
                        || action == 4
                        || action == 7)) {
                    userField.setSuffix(address);
                }

                callback.refresh();
                showAddressPicker();
            } else if (cmd == Form2.BACK_COMMAND) {
                BaseController.controller.show(BaseController.packPing());
            }
        } else if (cmd == Form2.CLOSE_COMMAND && (form != sendConfirm)) {
            if (form == discardConfirm) {
                this.form.setFocus(accountNameField);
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

        if (disp == userField
                || disp == accountNameField
                || disp == passwordField
                || disp == rememberField) {
            selectCommandTargetted = true;
        }

        if (selectCommandTargetted) {
            cmds = new Command[]{submitCommand};
        } else {
            cmds = new Command[0];
        }

        return cmds;
    }

    public final void onSelect(Widget disp) {
        // Ticking remember shows the password notice at most once, shared with the send path
        // through promptShown.
        if (disp == rememberField
                && !promptShown && rememberField.isSelected(0)
                && "1".equals(Settings.getProviderValue(action, (short) 7))) {
            promptShown = true;

            Form2 form = MailFormController.createAlert(1114674
                    , Lang.getString(Lang.PASSWORD_NOTICE), this, null);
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
