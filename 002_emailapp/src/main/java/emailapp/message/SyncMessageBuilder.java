package emailapp.message;

import java.util.Vector;

import emailapp.app.Callback;
import emailapp.response.SyncResponse;
import emailapp.sync.SyncClient;
import emailapp.sync.SyncConnection;
import emailapp.sync.SyncItem;
import emailapp.util.StringUtils;

/**
 * One outgoing SyncML message and, once answered, its result. The client fills the address,
 * header and id fields; the transport calls toXml() when it sends, so the credentials and session
 * address are those of that moment. dispatchResult stores the outcome here and passes this builder
 * to the callback's onComplete.
 */
public class SyncMessageBuilder {
    public final SyncClient client;
    public final SyncConnection transport;
    public final Callback callback;
    private final SyncItem[] items;
    /**
     * Kept in the order added and sent in that order by SyncRequest.post.
     */
    private final Vector headers = new Vector();
    /** 1: the message is SyncML XML (the only kind). */
    public int requestKind;
    /** 1: the reply is read as SyncML XML (the only kind). */
    public int responseKind;
    /** How many times a failed post is tried again. */
    public int maxRetries;
    /** CmdID of the SyncHdr; the commands are numbered on from it. */
    public int commandId;
    public short sessionId;
    public short messageId;
    public String cookie;
    public String url;
    public String contentType;
    public String targetUri;
    public String sourceUri;
    public boolean keepAlive;
    public Object requestType;
    public int resultCode;
    public String resultMessage;
    public SyncResponse response;

    public SyncMessageBuilder(SyncItem[] items, SyncClient client, Object requestType, SyncConnection transport, Callback callback) {
        this.items = items;
        this.client = client;
        this.requestType = requestType;
        this.transport = transport;
        this.callback = callback;
    }

    public void addHeader(String name, String value) {
        this.headers.addElement(new String[] {name, value});
    }

    /** The extra HTTP headers, as {name, value} pairs. */
    public Vector getHeaders() {
        // Returns the held Vector itself, so pairs added through it are sent with the next post.
        return this.headers;
    }

    /**
     * The message. Its header names the service (Target LocName) and the account (Source LocName),
     * and carries the Base64 credentials while the client is not logged in. When the client holds
     * a session path from an earlier reply, the message goes to that path on the server (url and
     * Target LocURI), as a SyncML client follows the server's RespURI.
     */
    public String toXml() {
        String[] login = this.client.getLoginParameters();
        if (!StringUtils.isEmpty(login[5])) {
            int hostEnd = this.url.indexOf('/', this.url.indexOf("//") + 2);
            // The old path is cut before login[5] is appended, so a retry that calls toXml again
            // gives the same url. targetUri follows it so the header names the same place.
            this.url = this.targetUri = (hostEnd < 0 ? this.url : this.url.substring(0, hostEnd)) + login[5];
        }
        StringBuffer xml = new StringBuffer("<SyncML><SyncHdr><VerDTD>1.1</VerDTD><VerProto>SyncML/1.1</VerProto>");
        xml.append("<SessionID>").append(this.sessionId).append("</SessionID><MsgID>").append(this.messageId).append("</MsgID>");
        xml.append("<Target><LocURI>").append(escape(this.targetUri)).append("</LocURI><LocName>").append(escape(login[1])).append("</LocName></Target>");
        xml.append("<Source><LocURI>").append(escape(this.sourceUri)).append("</LocURI><LocName>").append(escape(login[0])).append("</LocName></Source>");
        if (!StringUtils.isEmpty(login[3])) {
            // login[3] goes in unescaped; Base64 text holds no '&', '<' or '>'.
            xml.append("<Cred><Meta><Type>syncml:auth-basic</Type></Meta><Data>").append(login[3]).append("</Data></Cred>");
        }
        xml.append("</SyncHdr><SyncBody>");
        // The counter is a one-element array so the recursion shares it. commands are numbered
        // from commandId + 1; with commandId 1 the first command gets CmdID 2.
        this.appendCommands(xml, this.items, new int[] {this.commandId});
        return xml.append("<Final/></SyncBody></SyncML>").toString();
    }

    private void appendCommands(StringBuffer xml, SyncItem[] commands, int[] lastId) {
        for (int i = 0; commands != null && i < commands.length; i++) {
            SyncItem item = commands[i];
            // The pre-increment numbers commands in document order, a container before the
            // commands inside it.
            xml.append('<').append(item.command).append("><CmdID>").append(++lastId[0]).append("</CmdID>");
            // A command with sub-commands carries only its Target and the nested commands. A leaf
            // carries Meta and one Item.
            if (item.commands != null) {
                xml.append("<Target><LocURI>").append(escape(item.target)).append("</LocURI></Target>");
                this.appendCommands(xml, item.commands, lastId);
            } else {
                if (item.type != null) {
                    xml.append("<Meta><Type>").append(escape(item.type)).append("</Type></Meta>");
                }
                xml.append("<Item>");
                if (item.target != null) {
                    xml.append("<Target><LocURI>").append(escape(item.target)).append("</LocURI></Target>");
                }
                if (item.data != null) {
                    xml.append("<Data>").append(escape(item.data)).append("</Data>");
                }
                xml.append("</Item>");
            }
            xml.append("</").append(item.command).append('>');
        }
    }

    /** XML text escape: &amp; &lt; &gt; (SyncResponse.getElementText undoes it). */
    public static String escape(String text) {
        // A null field becomes an empty element rather than the text "null".
        if (text == null) {
            return "";
        }
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&') {
                out.append("&amp;");
            } else if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Stores the outcome of builder's message (code 0: a reply was taken in, response holds it;
     * any other code: the failure, with message for the user) and hands the builder to its
     * callback, which passes it to the MailApp that sent it.
     */
    public static void dispatchResult(int code, String message, SyncResponse response, Object requestType, SyncMessageBuilder builder) {
        builder.resultCode = code;
        builder.resultMessage = message;
        builder.response = response;
        // requestType is overwritten with the value given here, which may differ from the one the
        // builder was made with.
        builder.requestType = requestType;
        // With no callback, the result is only stored on the builder.
        if (builder.callback != null) {
            builder.callback.onComplete(builder);
        }
    }
}
