/*
 * Builds and runs the MIDP compose screen for a message. buildForm lays out a header image, an
 * address field chosen by sendMode and the compose-mode setting, then subject, body, a receipt
 * check, an optional caption link and an optional draft check, and registers commands through a
 * FormHelper that wraps the same Form. Integer codes 1 to 6 (To, CC, subject, body, Bcc, ReplyTo)
 * select the TextFields for reading, writing, showing and hiding. Hidden CC, Bcc and ReplyTo
 * fields exist off-form and are inserted or deleted on demand, and updateFieldCommands keeps the
 * show and hide menu commands in step with what is on the form. Both command listener callbacks
 * funnel into onCommand, and handleEvent paints the controller's current item over the header
 * image.
 */
package emailapp.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import emailapp.app.Callback;
import emailapp.mail.Mailbox;
import emailapp.settings.Settings;
import emailapp.ui2.FormHelper;
import emailapp.ui2.FormItem;
import emailapp.ui2.ImageLoader;
import emailapp.lang.Lang;
import emailapp.ui3.BaseController;
import emailapp.ui3.EventHandler;
import emailapp.util.StringUtils;

/**
 * MessageComposer implementation for MIDP platforms
 */
public final class ContactForm extends MessageComposer implements EventHandler, CommandListener, ItemCommandListener {

    /**
     * Priority of the next command created by createCommand
     */
    private int commandCounter=0;
    
    /**
     * Image item at the top of the form that shows the overlay
     */
    private ImageItem overlayItem;

    /**
     * Base image of <code>overlayItem</code>, restored when the
     * overlay is removed.
     */
    private Image overlayImage;

    /**
     * Helper managing the form's commands
     */
    private FormHelper formHelper;

    /**
     * updateFieldCommands dereferences formHelper, so formHelper must already be set once the
     * superclass constructor returns.
     */
    public ContactForm(Object[] attachments,Mailbox mailbox,String messageID,short sendMode,String caption,Object session,Callback callback,boolean showOptions) {
        super(attachments,mailbox,messageID,sendMode,caption,session,callback,showOptions);
        // Runs only after the superclass constructor has finished, so the menu starts with exactly
        // one command of each toggle pair (add CC or clear To, show Bcc or hide) matching the
        // fields now on the form.
        updateFieldCommands();
    }
    
    /**
     * The Form is created lazily with no title, and only if none exists, so repeated builds reuse
     * the same Form until reset clears it.
     */
    protected final void ensureForm() {
        if(super.form==null) {
            super.form = new javax.microedition.lcdui.Form(null);
        }
    }
    
    /**
     * The local references are dropped before super.reset() runs, so anything the superclass does
     * during reset cannot reach the old form, helper or overlay. The next build then starts from a
     * fresh Form.
     */
    public final void reset() {

        formHelper = null;
        overlayImage = null;
        overlayItem = null;
        super.form = null;
        
        super.reset();
    }

    protected final void buildForm(String caption,String[] defaults) {
        // The subject length comes from the same defaults array used for the overlay image. It
        // also becomes the subject TextField's maximum size below.
        super.fieldWidth = Settings.getSubjectLength(defaults);
        ensureForm();                                                                                                                                        

        //
        // Add the overlay image to the top of this form
        //
        overlayImage = Settings.loadImage(defaults,ImageLoader.getInstance());
        
        // overlayImage is kept unchanged as the base, and handleEvent gives overlayItem a fresh
        // composite, so removing the overlay only needs to restore this reference.
        overlayItem = new ImageItem("",overlayImage,ImageItem.LAYOUT_CENTER,"");

        ((javax.microedition.lcdui.Form)super.form).append(overlayItem);

        // The controller is told about this composer before the FormHelper is built and the
        // listener is set, so selection handling is in place before any command can arrive.
        super.controller.onSelect(this);
                                        
        formHelper = new FormHelper((javax.microedition.lcdui.Form)super.form);

        // Screen commands from the form reach commandAction(Command, Displayable). Item commands
        // are routed through setItemCommandListener further down.
        formHelper.form.setCommandListener(this);
         
        //
        // Create the "To" field.
        // 
        if(Settings.getComposeMode() == 1 && (super.sendMode==1 || super.sendMode==5)) {
            // The maximum size equals the sender text length (at least 1, as TextField rejects 0),
            // so this read-only field can never hold more than the initial text.
            super.toField = new javax.microedition.lcdui.TextField(Lang.getString(147),super.senderText,Math.max(1,super.senderText.length()),javax.microedition.lcdui.TextField.UNEDITABLE);

            // In this mode the CC field is created but not appended, so it stays hidden until
            // setFieldVisible(2, true) inserts it.
            super.ccField=new javax.microedition.lcdui.TextField("","",300,javax.microedition.lcdui.TextField.NON_PREDICTIVE);
            ((javax.microedition.lcdui.TextField)super.ccField).setInitialInputMode("MIDP_LOWERCASE_LATIN");
            ((javax.microedition.lcdui.Form)super.form).append((javax.microedition.lcdui.TextField)super.toField);
        } else if(super.sendMode==2||super.sendMode==6) {
            // Starts from the sender text and adds each non-empty recipient list after a comma.
            // For example, sender "a@x" with lists {"b@x","c@x"} and {} gives "a@x,b@x,c@x".
            String imAddress = super.senderText;
            
            String[][] addresses = getRecipientLists();

            if (addresses[0].length > 0) {
                imAddress = imAddress+","+StringUtils.join(addresses[0],',',false);
            }

            if (addresses[1].length > 0) {
                imAddress = imAddress+","+StringUtils.join(addresses[1],',',false);
            }

            // The field's maximum size is the text length, and TextField needs a positive maximum,
            // so an empty result becomes a single space of length 1.
            if (StringUtils.isEmpty(imAddress)) {
                imAddress=" ";
            }

            super.toField=new javax.microedition.lcdui.TextField(Lang.getString(147),imAddress,imAddress.length(),javax.microedition.lcdui.TextField.UNEDITABLE);
            ((javax.microedition.lcdui.Form)super.form).append((javax.microedition.lcdui.TextField)super.toField);
            super.ccField=new javax.microedition.lcdui.TextField("","",300,javax.microedition.lcdui.TextField.NON_PREDICTIVE);
        } else {
            // With no To field in this branch, the CC field takes the To label and is appended as
            // the visible address entry, and toField is not assigned here.
            super.ccField=new javax.microedition.lcdui.TextField(Lang.getString(147),"",300,javax.microedition.lcdui.TextField.NON_PREDICTIVE);
            ((javax.microedition.lcdui.Form)super.form).append((javax.microedition.lcdui.TextField)super.ccField);
        }

        //
        // Create the subject and body fields.
        //
        super.subjectField=new javax.microedition.lcdui.TextField(Lang.getString(125),"",super.fieldWidth,javax.microedition.lcdui.TextField.INITIAL_CAPS_SENTENCE); 
        // The body holds at most 1000 characters. Longer text passed to setFieldText(4, ...) is
        // subject to TextField's own size check.
        super.bodyField=new javax.microedition.lcdui.TextField(Lang.getString(130),"",1000,javax.microedition.lcdui.TextField.INITIAL_CAPS_SENTENCE); 
        ((javax.microedition.lcdui.Form)super.form).append((javax.microedition.lcdui.TextField)super.subjectField);
        ((javax.microedition.lcdui.Form)super.form).append((javax.microedition.lcdui.TextField)super.bodyField);

        //
        // Create the hidden fields.
        //
        super.bccField=new javax.microedition.lcdui.TextField(Lang.getString(123),"",300,javax.microedition.lcdui.TextField.NON_PREDICTIVE); 
        // Bcc and ReplyTo are created but not appended, and setFieldVisible later inserts them
        // above the subject.
        super.replyToField=new javax.microedition.lcdui.TextField(Lang.getString(122),"",300,javax.microedition.lcdui.TextField.NON_PREDICTIVE); 
        
        String receiptString = Lang.getString(129);
        String[] receiptStrings = {receiptString};
        // A MULTIPLE ChoiceGroup with one entry acts as a checkbox. Its initial state comes from
        // the shared MessageComposer.sendCopy value.
        super.receiptCheck = new javax.microedition.lcdui.ChoiceGroup(null,javax.microedition.lcdui.Choice.MULTIPLE,receiptStrings,null);
        ((javax.microedition.lcdui.ChoiceGroup)super.receiptCheck).setSelectedIndex(0,MessageComposer.sendCopy);
        ((javax.microedition.lcdui.Form)super.form).append((javax.microedition.lcdui.ChoiceGroup)super.receiptCheck);

        if(!StringUtils.isEmpty(caption))
            ((javax.microedition.lcdui.Form)super.form).append(new javax.microedition.lcdui.StringItem("",caption,javax.microedition.lcdui.Item.HYPERLINK));

        if(super.toField!=null) {
            // The view-recipients command is attached only when the To field is not the read-only
            // sender field of compose mode 1 with sendMode 1 or 5. In practice that is the
            // sendMode 2 or 6 branch.
            if(!(super.sendMode==1||super.sendMode==5)||Settings.getComposeMode()!=1) {
                ((javax.microedition.lcdui.Item)super.toField).setItemCommandListener(this);
                ((javax.microedition.lcdui.Item)super.toField).addCommand(super.viewRecipientsCommand); 
            }
        }

        //Setup Default Menu Buttons
        formHelper.addCommand(super.sendCommand);

        // 
        // Define commands for command list for each field.
        //
        if(super.ccField!=null) {
            ((javax.microedition.lcdui.Item)super.ccField).setItemCommandListener(this);
            ((javax.microedition.lcdui.Item)super.ccField).addCommand(super.addToCommand); 
        }

        // CC, Bcc and ReplyTo each get their own item command, and this composer is their
        // listener, so every press ends up in onCommand.
        if(super.bccField!=null) {
            ((javax.microedition.lcdui.Item)super.bccField).setItemCommandListener(this);
            ((javax.microedition.lcdui.Item)super.bccField).addCommand(super.bccFieldCommand); 
        }

        if(super.replyToField!=null) {
            ((javax.microedition.lcdui.Item)super.replyToField).setItemCommandListener(this);
            ((javax.microedition.lcdui.Item)super.replyToField).addCommand(super.replyToFieldCommand); 
        }

        boolean isDraftEnabled=true; 
        // Drafts stay enabled for any sendMode outside 0 to 3. Inside that range the session is
        // cast to an Account, and drafts depend on it having a mailbox.
        if(super.sendMode>=0&&super.sendMode<=3) {
            Mailbox account = ((emailapp.sync.Account)super.session).getMailbox();
            
            if(account!=null) {
                isDraftEnabled=true;
            } else {
                isDraftEnabled=false;
            }
        }

        // Save UnSent Message 
        if(isDraftEnabled) {
            formHelper.addCommand(super.saveDraftCommand);
        }

        //
        //Setup Show field cmds if show fields is disabled
        //
        if((super.sendMode==2||super.sendMode==6||(super.sendMode==1||super.sendMode==5)&&Settings.getComposeMode()==1)&&!isFieldShown(2)) {
            formHelper.addCommand(super.addCcCommand);
        } else if(super.sendMode==2||super.sendMode==6||(super.sendMode==1||super.sendMode==5)&&Settings.getComposeMode()==1) {
            formHelper.addCommand(super.clearToCommand);
        }

        // Bcc and ReplyTo are toggled as a pair. If either is on the form, the hide command is
        // offered, otherwise the show command.
        if(isFieldShown(5)||isFieldShown(6)) { // Hide Bcc & ReplyTo
            formHelper.addCommand(super.clearCommand);
        } else { // Show Bcc & ReplyTo
            formHelper.addCommand(super.bccCommand);
        }

        // Item that gets the initial focus
        javax.microedition.lcdui.Item entryItem = null;
        // Reply-style modes already fill in the addresses, so focus starts in the body. Other
        // modes start in the CC field, which then serves as the To entry.
        if(super.sendMode==2||super.sendMode==6||super.sendMode==1||super.sendMode==5) {
            entryItem=(javax.microedition.lcdui.Item)super.bodyField;
        } else {
            entryItem=(javax.microedition.lcdui.Item)super.ccField;
        }

        // 'ATTACH' file
        formHelper.addCommand(super.attachFileCommand);

        // draftCheck is only created when showOptions is set, so isDraftChecked depends on that
        // flag.
        if(super.showOptions) {
            // 'DRAFT'
            String draftString = Lang.getString(176);
            String[] draftStrings = {draftString};
            super.draftCheck = new javax.microedition.lcdui.ChoiceGroup(null,javax.microedition.lcdui.Choice.MULTIPLE,draftStrings,null);
            ((javax.microedition.lcdui.ChoiceGroup)super.draftCheck).setSelectedIndex(0,false);
            ((javax.microedition.lcdui.Form)super.form).append((javax.microedition.lcdui.ChoiceGroup)super.draftCheck);
        }

        // setCurrentItem makes the form containing entryItem current and moves focus to that item.
        Display.getDisplay(BaseController.midlet).setCurrentItem(entryItem);
    }

    /**
     * Creates an item command with the next priority
     *
     */
    protected final javax.microedition.lcdui.Command createCommand(String label) {
        // Each call takes the current counter and then increments it, so commands get increasing
        // ITEM priorities: the first gets 0, the next 1. In MIDP a lower number means higher
        // priority.
        return new javax.microedition.lcdui.Command(label,javax.microedition.lcdui.Command.ITEM,commandCounter++);
    }

    /**
     * Creates an item command with the given priority
     *
     */
    protected final javax.microedition.lcdui.Command addNumberedCommand(String label,int number) {
        return new javax.microedition.lcdui.Command(label,javax.microedition.lcdui.Command.ITEM,number);
    }

    /**
     * Creates an item command with the given priority
     *
     */
    protected final javax.microedition.lcdui.Command addKeyedCommand(String label,int number) {
        // Same as addNumberedCommand: the number is used only as the command priority.
        return addNumberedCommand(label,number);
    }

    protected final javax.microedition.lcdui.Command registerCommand(javax.microedition.lcdui.Command cmd) {
        // Returns the same command, so a caller can register and keep it in one expression.
        formHelper.addCommand(cmd);
        return cmd;
    }

    /**
     * Returns the text of the field indicated
     * 
     * @param inputField The type of field to get 
     * @return text of the <code>inputField</code>
     */
    protected final String getFieldText(int inputField){
        // Reading a field counts as user activity, as do every other field operation here.
        BaseController.touchActivity();

        String content = null;
        // Field codes: 1 To, 2 CC, 3 subject, 4 body, 5 Bcc, 6 ReplyTo. Any other code returns
        // null. Fields 5 and 6 can be read even while they are off the form.
        switch(inputField){
            case 1:
                content = ((javax.microedition.lcdui.TextField)super.toField).getString();
                break;
            case 2:
                content = ((javax.microedition.lcdui.TextField)super.ccField).getString();
                break;
            case 3:
                // Newlines in the subject become spaces, so "Hi\nthere" is returned as "Hi there".
                // The body keeps its line breaks.
                content = StringUtils.replaceChars('\n',' ',((javax.microedition.lcdui.TextField)super.subjectField).getString());
                break;
            case 4:
                content=((javax.microedition.lcdui.TextField)super.bodyField).getString(); 
                break;
            case 5:
                content = ((javax.microedition.lcdui.TextField)super.bccField).getString();
                break;
            case 6:
                content = ((javax.microedition.lcdui.TextField)super.replyToField).getString();
                break;
        }
        return content;
    }

    protected final boolean isReceiptChecked() {
        return ((javax.microedition.lcdui.ChoiceGroup)super.receiptCheck).isSelected(0);
    }

    protected final boolean isDraftChecked() {
        return ((javax.microedition.lcdui.ChoiceGroup)super.draftCheck).isSelected(0);
    }

    /**
     * Sets the field to the text provided
     * 
     * @param inputField	The type of field to set
     * @param inputText		The text to input into the computed field.
     */
    public final void setFieldText(int inputField,String inputText){
        BaseController.touchActivity();

        // Uses the same codes as getFieldText. Any other code is ignored without error.
        switch(inputField){
            case 1:
                //TO
                ((javax.microedition.lcdui.TextField)super.toField).setString(inputText); 
                break;
            case 2:
                //CC
                ((javax.microedition.lcdui.TextField)super.ccField).setString(inputText); 
                break;
            case 3:
                //SUBJECT
                ((javax.microedition.lcdui.TextField)super.subjectField).setString(inputText); 
                break;
            case 4:
                //BODY
                ((javax.microedition.lcdui.TextField)super.bodyField).setString(inputText); 
                break;
            case 5:
                //BCC
                ((javax.microedition.lcdui.TextField)super.bccField).setString(inputText); 
                break;
            case 6:  
                //ReplyTo
                ((javax.microedition.lcdui.TextField)super.replyToField).setString(inputText); 
                break;
        }
    }

    /**
     * Shows or hides the given form field.
     * 
     * @param type The type of field to set
     */
    protected final void setFieldVisible(int type,boolean value){
        BaseController.touchActivity();

        // CC is placed before Bcc when Bcc is shown, otherwise directly before the subject. This
        // keeps the order CC, Bcc or ReplyTo, then subject.
        int formIndex = 0;
        switch(type){
            case 2:
                //CC
                if(value && !isFieldShown(2)){
                    if(isFieldShown(5)){
                        formIndex = indexOfItem((Item)super.bccField);
                        ((javax.microedition.lcdui.Form)super.form).insert(formIndex,(Item)super.ccField);
                    } else {
                        formIndex = indexOfItem((Item)super.subjectField);
                        ((javax.microedition.lcdui.Form)super.form).insert(formIndex,(Item)super.ccField);
                    }
                } else if(!value && isFieldShown(2)){
                    formIndex = indexOfItem((Item)super.ccField);
                    ((javax.microedition.lcdui.Form)super.form).delete(formIndex);
                }
                break;
            case 5:
                //BCC
                if(value && !isFieldShown(5)){
                    // Bcc and ReplyTo are each inserted just before the subject, so whichever is
                    // shown later ends up directly above the subject.
                    formIndex = indexOfItem((Item)super.subjectField);
                    ((javax.microedition.lcdui.Form)super.form).insert(formIndex,(Item)super.bccField);
                } else if(!value && isFieldShown(5)){
                    formIndex = indexOfItem((Item)super.bccField);
                    ((javax.microedition.lcdui.Form)super.form).delete(formIndex);
                }
                break;
            case 6:
                //ReplyTo
                if(value && !isFieldShown(6)){
                    formIndex = indexOfItem((Item)super.subjectField);
                    ((javax.microedition.lcdui.Form)super.form).insert(formIndex,(Item)super.replyToField);
                } else if(!value && isFieldShown(6)){
                    formIndex = indexOfItem((Item)super.replyToField);
                    ((javax.microedition.lcdui.Form)super.form).delete(formIndex);
                }
                break;
        }
    }

    /**
     * Checks to see if the given field type is in field of the form
     * 
     * @param type field type to check
     * @return true if found, false if not
     */
    protected final boolean isFieldShown(int type){
        BaseController.touchActivity();

        boolean isFieldAvail = false;
        // Scans every form item by equals. A code other than 1 to 6, or a field that is null,
        // never matches, so the result is false.
        for(int i=0;i<((javax.microedition.lcdui.Form)super.form).size();i++){
            if(type==1 && ((javax.microedition.lcdui.Form)super.form).get(i).equals(super.toField)){
                isFieldAvail = true;
            } else if(type==2 && ((javax.microedition.lcdui.Form)super.form).get(i).equals(super.ccField)){
                isFieldAvail = true;
            } else if(type==5 && ((javax.microedition.lcdui.Form)super.form).get(i).equals(super.bccField)){
                isFieldAvail = true;
            } else if(type==6 && ((javax.microedition.lcdui.Form)super.form).get(i).equals(super.replyToField)){
                isFieldAvail = true;
            } else if(type==3 && ((javax.microedition.lcdui.Form)super.form).get(i).equals(super.subjectField)){
                isFieldAvail = true;
            } else if(type==4 && ((javax.microedition.lcdui.Form)super.form).get(i).equals(super.bodyField)){
                isFieldAvail = true;
            }
        }
        return isFieldAvail;
    }

    /**
     * Called to focus a field; here it only records user activity.
     * 
     * @param type	The field to focus to.
     */
    protected final void focusField(int type){
        // Focus is not moved. The only effect is recording activity, so callers such as
        // updateFieldCommands do not change focus.
        BaseController.touchActivity();
    }

    /**
     * A convenience method to retrive the index of a field in the composer form
     * 
     * @return the index of the field, or -1 if it is not in the form
     */
    private int indexOfItem(Item field){
        int index = -1;
        // The loop does not stop early, so if an item appeared twice its last position would be
        // returned.
        for(int i = 0; i < ((javax.microedition.lcdui.Form)super.form).size(); i++){
            if(field.equals(((javax.microedition.lcdui.Form)super.form).get(i))){
        	index = i;
            }
        }
        return index;
    }

    protected final void showComposer() {
        // Commands are brought in line with the current fields before the helper's form is shown,
        // so the first menu the user sees is already correct.
        BaseController.block();
        updateFieldCommands();
        BaseController.controller.show(formHelper);
        onShown();
        BaseController.touchActivity();
    } 
    
    /**
     * The item or screen that raised the command is not passed on, so onCommand must tell commands
     * apart by the Command object alone.
     */
    public final void commandAction(Command c, Item item) {BaseController.touchActivity();onCommand(c,null,null);}

    public final void commandAction(Command c, Displayable s) {BaseController.touchActivity();onCommand(c,null,null);}

    private void updateFieldCommands() {
        // Setup 'CC' button cmds
        if((super.sendMode==2||super.sendMode==6||(super.sendMode==1||super.sendMode==5)&&Settings.getComposeMode()==1)&&!isFieldShown(2)) {
            formHelper.addCommand(super.addCcCommand);
            formHelper.removeCommand(super.clearToCommand);
        } else if(super.sendMode==2||super.sendMode==6||(super.sendMode==1||super.sendMode==5)&&Settings.getComposeMode()==1) {
            formHelper.removeCommand(super.addCcCommand);
            formHelper.addCommand(super.clearToCommand);
            focusField(2);
        }

        // Hide Bcc & ReplyTo
        if(isFieldShown(5)||isFieldShown(6)) { 
            formHelper.addCommand(super.clearCommand);
            formHelper.removeCommand(super.bccCommand);
            focusField(5);
        } else { 
            // Show Bcc & ReplyTo
            formHelper.addCommand(super.bccCommand);
            formHelper.removeCommand(super.clearCommand);
        }
    }

    public final void handleEvent(String subchannel) {
        // The event name is compared with ==, so only the identical string constant matches, not
        // an equal string built at run time.
        if(subchannel == "NEWMAIL_ADD_OVERLAY") {
            FormItem item = super.controller.current();
            // Draws on a new mutable copy the size of the base image, so overlayImage itself is
            // never painted on.
            Image overlay = Image.createImage(overlayImage.getWidth(),overlayImage.getHeight());
            Graphics g = overlay.getGraphics();
            g.drawImage(overlayImage,0,0,Graphics.LEFT|Graphics.TOP);
            // The current item is painted at its own coordinates shifted right by 4 and up by 1,
            // on top of the copied header image.
            g.translate(item.getX() + 4,item.getY() - 1);
            item.paint(g,false);
            overlayItem.setImage(overlay);
        } else if(subchannel == "NEWMAIL_REMOVE_OVERLAY") {
            overlayItem.setImage(overlayImage);
        }
    } 
}
